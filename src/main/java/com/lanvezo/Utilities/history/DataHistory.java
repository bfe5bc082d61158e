/*
 * Keeps a viewing history of item code, episode index and time in a text file under the history
 * cache directory, with each record stored as two lines: the code, then "index:time". addData
 * rewrites the whole file with the new record first. getData parses the file into a shared list of
 * maps, keeps the last occurrence of each code and trims the list to MAX_RECORDS. The myfile
 * helper reopens the file on every call, and its reads and writes go through the outer point and
 * count fields, which addData and getData reset before each pass. recordHistory hands off to the
 * EPG page and notifies registered observers.
 */
package com.lanvezo.Utilities.history;

import android.os.Environment;
import android.util.Log;

import com.lanvezo.Epg.EpgHistoryPage;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataHistory
{
	// 类的静态变量
	private static int max = 40;
	private static DataHistory g_dataHistory = null;

	private final static int MAX_RECORDS = 20;

	// 对象
	private Map<String, IDataHistoryObserver> m_mapObserver = new HashMap<String, IDataHistoryObserver>();

	private String TAG = "DataHistory";
	private int count = 0;

	/**
	 * Shared result list: getData appends to it and returns it directly, and it is cleared only
	 * when the file is deleted through myfile.
	 */
	private List<Map<String, Object>> Data = new ArrayList<Map<String, Object>>();

	/**
	 * Must be declared before Path, because field initializers run in textual order and Path calls
	 * into this object; historyFile in turn needs Path.
	 */
	public myfile file = new myfile(); // 文件操作

	// 记录文件
	private String Path = file.getSDPath();
	private String historyfilename = "history.txt";

	// 记录读取的位置
	private long point = 0;
	private File historyFile = new File(Path, historyfilename);

	// 接口历史状态变更通知— Begin
	// 观察者模式
	public interface IDataHistoryObserver
	{
		void onDataChanged();

		void onAddRecord(String strItemCode, int nEpsIndex, long lTime);

		void onDelRecord(String strItemCode);

		void onRemoveAll();
	};

	/**
	 * An observer added under an existing name replaces the earlier one.
	 */
	public void AddObserver(String strObserverName, IDataHistoryObserver objObserver)
	{
		m_mapObserver.put(strObserverName, objObserver);
	}

	public void RemoveObserver(String strObserverName)
	{
		m_mapObserver.remove(strObserverName);
	}

	private void notify_DataChanged()
	{
		Iterator it = m_mapObserver.values().iterator();
		while (it.hasNext())
		{
			IDataHistoryObserver iter = (IDataHistoryObserver) it.next();
			iter.onDataChanged();
		}
	}

	private void notify_AddRecord(String strItemCode, int nEpsIndex, long lTime)
	{
		Iterator it = m_mapObserver.values().iterator();
		while (it.hasNext())
		{
			IDataHistoryObserver iter = (IDataHistoryObserver) it.next();
			iter.onAddRecord(strItemCode, nEpsIndex, lTime);
		}
	}

	private void notify_DelRecord(String strItemCode)
	{
		Iterator it = m_mapObserver.values().iterator();
		while (it.hasNext())
		{
			IDataHistoryObserver iter = (IDataHistoryObserver) it.next();
			iter.onDelRecord(strItemCode);
		}
	}

	private void notify_RemoveAll()
	{
		Iterator it = m_mapObserver.values().iterator();
		while (it.hasNext())
		{
			IDataHistoryObserver iter = (IDataHistoryObserver) it.next();
			iter.onRemoveAll();
		}
	}

	// 接口历史状态变更通知— End

	public static DataHistory GetHistory()
	{
		if (g_dataHistory == null)
		{
			g_dataHistory = new DataHistory();
		}
		return g_dataHistory;
	}

	/*
	 * 向历史记录文件写入一条记录 如果已经存在这一记录，则删除原有过的记录（即更新记录） 如果记录数超过上限，则丢弃最早的记录
	 */
	public void addData(String code, int index, long time) throws IOException
	{
		String codeLine;
		String recordLine;
		try
		{
			// A failure to create the file is only printed, and the read loop below then runs
			// against whatever exists.
			file.getFile(historyFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		List<pair> list = new ArrayList<pair>();
		// Both counters are reset so reading starts at the top of the file and the new pass gets
		// the full 40-line write budget.
		this.point = 0;
		this.count = 0;
		while (true)
		{
			codeLine = file.readFile();
			if (codeLine == null)
			{
				break;
			}
			{
				recordLine = file.readFile();
				if (recordLine == null)
				{
					// 记录不完整，丢弃整个文件
					file.DeleteFile();
					Log.e(TAG, "addData DeleteFile");
					return;
				}
			}

			pair p = new pair(codeLine, recordLine);
			list.add(p);
		}

		// The file is deleted and rebuilt from the list; the new record goes first and any older
		// record with the same code is skipped.
		file.DeleteFile();
		file.getFile(historyFile);
		file.writeFile(code);
		file.writeFile(String.valueOf(index) + ":" + String.valueOf(time));
		// The write cap truncates silently: after the new record, at most 19 older records fit in
		// the 40 lines, and writeFile returns false for the rest.
		for (int i = 0; i < list.size(); i++)
		{
			if (!list.get(i).itemCode.equals(code))
			{
				file.writeFile(list.get(i).itemCode);
				file.writeFile(list.get(i).record);
			}
		}
		Log.e(TAG, "addData write list to File size:" + list.size());
		return;
	}

	/*
	 * 从历史记录中读取所有的数据，并进行去重，最多返回N条（N=MAX_RECORDS）
	 */
	public List<Map<String, Object>> getData() throws IOException
	{
		this.point = 0;
		// Reads two lines per pass until the offset reaches the file length; a record line that
		// has no ":" or does not parse as numbers throws, which deletes the file and returns an
		// empty list.
		while (point != file.point() && file.point() != 0)
		{
			try
			{
				String code = file.readFile();
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("code", code);
				String record = file.readFile();
				String split[] = record.split(":");
				m.put("index", Integer.parseInt(split[0]));
				m.put("episode_time", Long.parseLong(split[1]));
				Data.add(m);
			}
			catch (Exception e)
			{
				file.DeleteFile();
				Data.clear();
				return Data;
			}
		}
		fresh();
		// 删除列表开头的若干条记录，使记录数保持在N条以内
		for (int i = Data.size() - MAX_RECORDS; i > 0; i--)
		{
			Data.remove(0);
		}
		return Data;
	}

	/*
	 * 去掉重复的ITEM代码，只保留最后出现的一条
	 */
	private void fresh()
	{
		for (int i = Data.size() - 1; i > 0; i--)
		{
			String laterCode = (String) (Data.get(i).get("code"));
			for (int j = i - 1; j >= 0; j--)
			{
				String earlierCode = (String) (Data.get(j).get("code"));
				if (laterCode.equals(earlierCode))
				{
					Data.remove(j);
					i--;
				}
			}
		}
	}

	// 记录观看历史信息
	public void recordHistory(String strItemCode, int nEpsIndex, long lTime)
	{
		Debug.Warn(TAG, "OnPlayCancel: " + strItemCode + ", " + nEpsIndex + ", " + lTime);
		// Observers learn of the change only after the EPG page has taken the record, with
		// onDataChanged called before onAddRecord.
		EpgHistoryPage.addHistoryData(strItemCode, nEpsIndex, lTime);
		notify_DataChanged();
		notify_AddRecord(strItemCode, nEpsIndex, lTime);
	}

	/**
	 * Equality and hash use the outer instance and itemCode only, not record.
	 */
	class pair
	{
		String itemCode;
		String record;

		public pair(String itemCode, String record)
		{
			this.itemCode = itemCode;
			this.record = record;
		}

		public pair()
		{

		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((itemCode == null) ? 0 : itemCode.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			pair other = (pair) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (itemCode == null)
			{
				if (other.itemCode != null)
					return false;
			}
			else if (!itemCode.equals(other.itemCode))
				return false;
			return true;
		}

		private DataHistory getOuterType()
		{
			return DataHistory.this;
		}

	}

	public class myfile
	{
		public String tempPath = null;

		// 测试文件尾部
		public long point() throws IOException
		{
			// Opening in "rw" mode creates an empty file if none exists, so this returns 0 instead
			// of failing.
			RandomAccessFile raf = new RandomAccessFile(Path + "//" + historyfilename, "rw");
			long lastpoint = raf.length();
			raf.close();
			Log.d(TAG, "lastpoint:" + lastpoint);
			return lastpoint;
		}

		// 删除文件
		public void DeleteFile()
		{
			file.deleteFile(historyFile);
		}

		// 获得SD卡路径
		public String getSDPath()
		{
			// Both branches take the same directory from GlobalVar, so the storage state does not
			// change the result.
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

			if (sdCardExist)
			{
				tempPath = GlobalVar.GetHistoryCacheDir().toString();
			}
			else
			{
				return tempPath = GlobalVar.GetHistoryCacheDir().toString();
			}
			return tempPath;
		}

		// 获得文件
		public Boolean getFile(File filename) throws IOException
		{
			return !check(filename) ? creatFile(filename) : true;
		}

		// 测试文件是否存在
		public Boolean check(File filename)
		{
			if (filename.exists())
			{
				return true;
			}
			else
			{
				System.out.println(filename + " not existing!");
			}
			return false;
		}

		// 创建文件
		public Boolean creatFile(File filename) throws IOException
		{
			return filename.createNewFile();
		}

		// 删除文件
		public Boolean deleteFile(File filename)
		{
			// Deleting also clears the parsed list and the read offset, so later reads start over
			// on the new file.
			Data.clear();
			point = 0;
			return filename.delete();
		}

		// 写入数据
		public Boolean writeFile(String line)
		{
			// Counts every call, including ones whose write later fails; after max calls nothing
			// more is written until count is reset.
			if (count >= max)
				return false;
			else
			{
				count++;
			}
			RandomAccessFile raf = null;
			try
			{
				raf = new RandomAccessFile(Path + "//" + historyfilename, "rw");
				// Always appends at the current end of the file, whatever the read offset is.
				raf.seek(raf.length());
				raf.writeBytes(line + "\n");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (raf != null)
						raf.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return true;
		}

		// 读取文件
		public String readFile() throws IOException
		{
			String line = null;
			RandomAccessFile raf = null;
			try
			{
				raf = new RandomAccessFile(Path + "//" + historyfilename, "rw");
				// Each call reopens the file and resumes at the shared offset. It returns null at
				// end of file and throws on error.
				raf.seek(point);
				line = raf.readLine();
				point = raf.getFilePointer();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new IOException(e);
			}
			finally
			{
				try
				{
					if (raf != null)
						raf.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return line;
		}
	}
}
