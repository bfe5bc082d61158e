/*
 * Samples overall CPU usage once a second on a background thread by reading the aggregate "cpu"
 * line of /proc/stat. Start launches the loop and Stop asks it to end. Each sample after the first
 * turns the change in busy and idle time into a percentage. The percentage goes into a ten-slot
 * ring that GetAvgCpuStat averages.
 */
package com.lanvezo.Utilities;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class CpuStatChecker
{
	/**
	 * True while the worker thread is alive; m_bRunFlag is the stop request that the loop polls.
	 */
	private volatile boolean 	m_bRunning = false;
	private volatile boolean 	m_bRunFlag = false;

	private long		m_luser = 0;
	private long		m_lnice = 0;
	private long		m_system = 0;
	private long		m_idle = 0;
	private long		m_iowait = 0;
	private long		m_irq = 0;
	private long		m_softirq = 0;
	/**
	 * Ring of the last ten usage percentages; m_nIndex is the next slot to overwrite.
	 */
	private long[]		m_aryStat = new long[10];
	private int			m_nIndex = 0;
	
	/**
	 * Zero means no sample has been taken yet, so the first read only seeds these totals.
	 */
	private long		m_lPrevSum = 0;
	private long		m_lPrevIdle = 0;
	
	/**
	 * start check cpu stat
	 */
	public synchronized void Start()
	{
		// After Stop, m_bRunning stays true until the sleeping loop notices, so Start in that
		// window does nothing.
		if (m_bRunning == false)
		{
			m_bRunning = true;
			m_bRunFlag = true;
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						while (m_bRunFlag == true)
						{
							checkCpuStat();
							Thread.sleep(1000);
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}					
					m_bRunning = false;
				}
			}).start();			
		}
	}
	
	
	public boolean IsRunning()
	{
		return m_bRunning;
	}
	
	/**
	 * stop check cpu stat
	 */
	public void Stop()
	{
		m_bRunFlag = false;
	}
	
	/**
	 * check cpu real time stat
	 */
	private void checkCpuStat()
	{
		Process ps = null;
		try 
		{
			ps = Runtime.getRuntime().exec("cat /proc/stat");
			InputStreamReader ir = new InputStreamReader(ps.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			// catch first line
			
			String	strLine;
			while ((strLine = input.readLine()) != null)
			{
				strLine = strLine.toLowerCase();
				// The trailing space matches the aggregate line but not per-core lines such as
				// "cpu0".
				int nFindIndex = strLine.indexOf("cpu ");
				if (nFindIndex >= 0)
				{
					// The aggregate line has two spaces after "cpu", so index 1 is empty and user
					// time is at index 2.
					String[] aryItems = strLine.split(" ");
					
					m_luser = Long.valueOf(aryItems[2]);	// user: normal processes executing in user mode
					m_lnice = Long.valueOf(aryItems[3]);	// nice: niced processes executing in user mode
					m_system = Long.valueOf(aryItems[4]);	// system: processes executing in kernel mode
					m_idle = Long.valueOf(aryItems[5]);		// idle: twiddling thumbs
					m_iowait = Long.valueOf(aryItems[6]);	//iowait: waiting for I/O to complete
					m_irq = Long.valueOf(aryItems[7]);		//irq: servicing interrupts
					m_softirq = Long.valueOf(aryItems[8]);	//softirq: servicing softirqs					

					long lCurStatSum = m_luser + m_lnice + m_system + m_idle + m_iowait + m_irq + m_softirq;
					if (m_lPrevSum != 0)
					{
						float idleDelta = m_idle - m_lPrevIdle;
						float totalDelta = lCurStatSum - m_lPrevSum;
						// Example: idle grew by 80 and the total by 100, giving (1 - 0.8) * 100 =
						// 20 percent.
						m_aryStat[m_nIndex] = (long)((1.0f - (idleDelta / totalDelta)) * 100.0f);
						m_nIndex++;
						if (m_nIndex >= 10)
						{
							m_nIndex = 0;
						}
					}
					
					m_lPrevSum = lCurStatSum;
					m_lPrevIdle = m_idle;
					break;
				}
			} // end while
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.getInputStream().close();
					ps.getOutputStream().close();
					ps.getErrorStream().close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				ps.destroy();
			}
		}
	}
	
	public long GetAvgCpuStat()
	{
		long lAvg = 0;
		int nIndex = 0;
		for (nIndex = 0; nIndex < 10; nIndex++)
		{
			// Scanning stops at the first zero slot. With 20 and 30 stored, the sum is 50, nIndex
			// ends at 2 and the result is 50 / 3 = 16.
			if (m_aryStat[nIndex] != 0)
			{
				lAvg += m_aryStat[nIndex];
			}
			else
			{
				break;
			}
		}
		
		return lAvg / (nIndex + 1);
	}
	
}
