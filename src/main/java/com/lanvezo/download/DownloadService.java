/*
 * A bound Android service that downloads queued items one at a time while Wi-Fi is connected.
 * Clients use MyBinder to add, start, pause or delete tasks; m_mapTask holds every known task by
 * item code, and m_queTask holds those waiting to run. A single background thread polls the queue
 * and hands each task to a DTA, whose callbacks update progress, speed and the records in
 * Localuncompleted under s_Lock and pass each event on to the registered observers. A connectivity
 * receiver sets bNetUnable, which makes the thread idle, and on losing Wi-Fi it marks the current
 * task as failed and stops the transfer.
 */
package com.lanvezo.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.history.Localuncompleted;
import com.lanvezo.Utilities.widgets.UIFunc;
import com.lanvezo.common.beans.BasePlayable;
import com.lanvezo.player.download.Cache;
import com.lanvezo.player.download.DTA;
import com.lanvezo.player.download.Interface.IDTA;
import com.lanvezo.player.download.Interface.IDownloadService;
import com.lanvezo.player.download.NetCheckReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadService extends Service implements IDownloadService {
	private final String TAG = "DownloadService";

	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * State codes kept in Task.bState; StartTask and AddTask queue tasks as ACTIVATED, while saved
	 * tasks come back as COMPLETED or PAUSE.
	 */
	public static int TASK_COMPLETED = -1;
	public static int TASK_UNCOMPLETED_ACTIVATED = 1;
	public static int TASK_UNCOMPLETED_PAUSE = 2;
	public static int TASK_UNCOMPLETED_ERROR = 3;

	/**
	 * Map and queue share the same Task objects, so a state change made through one is seen
	 * through the other.
	 */
	private HashMap<String, Task> m_mapTask								= null;	// ItemCode, Task
	private ConcurrentLinkedQueue<Task> m_queTask							= null;
	/**
	 * Set by the background thread for the task being transferred and cleared to null after it
	 * returns.
	 */
	private String strCurrentTask											= null;
	private Thread m_backThread;
	private boolean m_bRunFlag												= false;
	private boolean m_bRunning												= false;
	private IDTA dta														= null;
	private List<IObserverDownload> ObserverList							= null;
	private MyBinder binder													= new MyBinder();
	/**
	 * num is the clip count from didInit; fileSize is in whole MiB; curProgress and progress count
	 * 10000 units per clip.
	 */
	private int num;
	private int fileSize;
	private int progress;
	private int curProgress													= 0;
	private int completedProgress											= 0;
	private int completedVideo 												= 0;
	/**
	 * True whenever there is no connected Wi-Fi network, as decided in Init and in the receiver.
	 */
	private boolean bNetUnable 												= false;
	private long lSpeed;
	private NetCheckReceiver receiver										= null;
	/**
	 * Set after a transfer ended while Wi-Fi was down, so the next loop pass retries the same
	 * task.
	 */
	private boolean bNetworkUnable 											= false;
	
	// 速度记录
	private long m_lTotalFileSizeHistroy = 0;
	/**
	 * Time of the previous doingDownload callback, paired with the byte count above; willInit
	 * resets both to 0.
	 */
	private long m_lStartTime;


	/**
	 * 如果是当前正在下载的任务，则保存其进度
	 */
	private void updateCurrent(String itemCode) {
		// Progress is saved as the item's current time; a progress of 0 or a null code writes
		// nothing.
		if (       strCurrentTask != null
				&& strCurrentTask.equals(itemCode)) {

			BasePlayable p = new BasePlayable();
			if(itemCode != null) p.setCode(itemCode);
			if(progress != 0)p.setCurrentTime(progress);
			if(itemCode != null && progress != 0)Localuncompleted.update(p);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Debug.Err("DS-jj", "onBind");
		return binder;
	}

	/**
	 * Handed to bound clients; its methods run on the caller's thread and share the service's map,
	 * queue and counters.
	 */
	public class MyBinder extends Binder {
		public void AddObserver( IObserverDownload observer ) {
			ObserverList.add(observer);
		}
		public HashMap<String, Task> getTaskList() {
			return m_mapTask;
		}
		
		public int getCount(){
			return num;
		}
		
		public String getCurrentTaskCode(){
			return strCurrentTask;
		}
		
		public int getCurrentProgress() {
			return progress;
		}
		public int getCurProgress() {
			return curProgress;
		}
		public int getCompletedVideo() {
			return completedVideo;
		}
		public int getFileSize() {
			return fileSize;
		}
		
		public long getCurrentSpeed() {
			return lSpeed;
		}
		/**
		 * Reads the first file name from the current DTA, so it is only usable while one exists,
		 * as inside its callbacks.
		 */
		public String getFilename() {
			return dta.getFilename(0);
		}
		
		/**
		 * For a known code, a paused or failed task is restarted and false is returned; otherwise
		 * a new active task is saved, queued, and the thread started if none is running.
		 */
		public boolean AddTask(String ItemCode, String strUrl, String strImageUrl, BasePlayable playable) {	
			Log.i(TAG, "add: " + ItemCode);
			if( m_mapTask.containsKey(ItemCode)==true )	{
				if( m_mapTask.get(ItemCode).getState() ==  TASK_UNCOMPLETED_PAUSE ||
						m_mapTask.get(ItemCode).getState() ==  TASK_UNCOMPLETED_ERROR ) {
					StartTask(ItemCode);
				}
				return false;
			}
			Task task = new Task( ItemCode, strUrl, strImageUrl,  TASK_UNCOMPLETED_ACTIVATED );
			Localuncompleted.addPlayable(playable);
			m_mapTask.put( ItemCode, task );
			m_queTask.add( task );
			// The task is queued before this lock is taken, and the thread's exit check holds the
			// same lock, so either the thread sees the new task or this code sees a null thread
			// and starts one.
			synchronized (DownloadService.this) {
				if(m_backThread == null)
				{
					m_bRunFlag = true;
					m_bRunning = false;
					m_backThread = new BackThreadRunnable();
					m_backThread.start();
				}
			}
			
			return true;
		}

		public boolean StartTask(String ItemCode) {	
			Log.i(TAG, "start4: " + ItemCode);		
			updateCurrent(ItemCode); // 如果是当前下载的任务，保存进度
			
			if( m_mapTask.containsKey(ItemCode) == true )
			{
				Log.i(TAG, "start1: " + ItemCode);
				// Only tasks that are neither already queued nor completed are requeued; an
				// unknown, queued or completed code returns false.
				if (m_queTask.contains(m_mapTask.get(ItemCode)) == false &&  m_mapTask.get(ItemCode).getState() != TASK_COMPLETED) {
					Task task_temp =  m_mapTask.get(ItemCode);
					task_temp.setState(TASK_UNCOMPLETED_ACTIVATED);
					m_queTask.add( task_temp );
					// Remove then put stores the same object again under the same key.
					m_mapTask.remove(ItemCode);
					m_mapTask.put( ItemCode, task_temp );
					
					synchronized (DownloadService.this) {
						if(m_backThread == null)
						{
							Log.i(TAG, "start3: " + ItemCode);
							m_bRunFlag = true;
							m_bRunning = false;
							m_backThread = new BackThreadRunnable();
							m_backThread.start();
						}
					}
					return true;
				} else {				
					Log.i(TAG, "start2: " + ItemCode);
					return false;
				}
			}
			return false;
		}		

		public boolean PauseTask(String ItemCode) {
			updateCurrent(ItemCode); // 如果是当前下载的任务，保存进度
			
			if( m_mapTask.containsKey(ItemCode) == true )
			{		
				Log.i(TAG, "pause1: " + ItemCode);
				if ( ItemCode.equals(strCurrentTask) ){
					Log.i(TAG, "pause2: " + ItemCode);
					// Besides this flag, the PAUSE state set below makes the thread's retry check
					// drop this task instead of retrying it.
					bNetworkUnable = false;
	    			Stop();
				}
				Log.i(TAG, "pause3: " + ItemCode);
				Task task_temp =  m_mapTask.get(ItemCode);
				m_queTask.remove( task_temp );
				
				m_mapTask.remove(ItemCode);
				task_temp.setState(TASK_UNCOMPLETED_PAUSE);
				m_mapTask.put(ItemCode, task_temp);
				
				return true;
			}
			return false;
		}
		
		public boolean DeleteTask(String ItemCode) {
			if( m_mapTask.containsKey(ItemCode) == true ) {
				if ( ItemCode.equals(strCurrentTask) ) {
					Stop();
				}
				m_queTask.remove( m_mapTask.get(ItemCode) );
				m_mapTask.remove(ItemCode);
				
				// The task's cache directory is removed on a separate thread so the caller does
				// not wait for file deletion.
				DeleteThread delete = new DeleteThread (ItemCode);
				delete.start();
				
				return true;
			}
			return false;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Debug.Err("DS-jj", "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * The observer list must exist before Init, because Init may start the thread whose DTA
	 * callbacks iterate it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Debug.Err("DS-jj", "onCreate");
		UIFunc.DownloadServiceAlive = true;
		System.out.println(UIFunc.QuitConfirmed);
		ObserverList = new ArrayList<IObserverDownload>();
		Init();
	}

	/**
	 * Progress of the running task is saved first, then the loop flag is cleared and the thread
	 * interrupted so its next wait ends the loop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Debug.Err("DS-jj", "onDestroy");
		if (strCurrentTask != null && !strCurrentTask.equals("")) {
			updateCurrent(strCurrentTask);
		}
		m_bRunFlag = false;
		Thread backThread = m_backThread;
		if (backThread != null) {
			backThread.interrupt();
		}
		Stop();
		if(m_mapTask!=null) {
			m_mapTask.clear();
		}
		m_mapTask = null;
		if(m_queTask!=null) {
			m_queTask.clear();
		}
		m_queTask = null;
		unregisterReceiver(receiver);
		
		UIFunc.DownloadServiceAlive = false;
	}

	public void Init() {
		ConnectivityManager mConnMgr;
		mConnMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( mConnMgr != null )
		{
			NetworkInfo aActiveInfo = mConnMgr.getActiveNetworkInfo(); // 获取活动网络连接信息
			if (aActiveInfo != null) 
			{
				int netType = aActiveInfo.getType();
				Log.i(TAG, "netType = "+netType);
			}
			// Only a connected Wi-Fi network allows downloading; any other network, or none, sets
			// bNetUnable.
			if (aActiveInfo != null && aActiveInfo.isConnected() 
					&& aActiveInfo.getType() == ConnectivityManager.TYPE_WIFI) 
			{
				bNetUnable = false;
			} else 
			{
				bNetUnable = true;
			}
		}
		
		// 网络状态检测
		IntentFilter filter = new IntentFilter();
		filter.addAction(CONNECTIVITY_CHANGE_ACTION);
		// Registered in code with priority 1000, so this receiver is offered the broadcast early
		// among ordered receivers.
		filter.setPriority(1000);
		receiver = new NetCheckReceiver();
		receiver.setOnNetChangeListener( new NetCheckReceiver.OnNetChangeListener() {
			@Override
			public void OnNetChange(NetworkInfo aActiveInfo) {
				Log.i(TAG, "OnNetChange");
				if (aActiveInfo != null) 
				{
					int netType = aActiveInfo.getType();
					Log.i(TAG, "netType = "+netType);
				}
				if (aActiveInfo != null && aActiveInfo.isConnected() 
						&& aActiveInfo.getType() == ConnectivityManager.TYPE_WIFI) 
				{
					bNetUnable = false;
				} else 
				{
					// Acts only on the first change from usable to unusable; holding s_Lock keeps
					// this from interleaving with DTA callbacks that touch the same task and
					// counters.
					if (!bNetUnable)
					{
						bNetUnable = true;		
						s_Lock.lock();
						
						if (    strCurrentTask != null
								  && m_mapTask.containsKey(strCurrentTask) ) {
							m_mapTask.get(strCurrentTask).bState = TASK_UNCOMPLETED_ERROR;
							updateCurrent(strCurrentTask);
						}
						
						if (!m_queTask.isEmpty()) {
							for(IObserverDownload Observer : ObserverList) {
								Observer.onNetUnable();
							}
						}
		    			Stop();
						s_Lock.unlock();
					}
				}
			}
		});
		registerReceiver(receiver, filter);
		
		m_mapTask = new HashMap<String, Task>();
		m_queTask = new ConcurrentLinkedQueue<Task> ();
		
		try {
			readTask();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if( m_queTask.isEmpty() == false ) {
			if(m_backThread == null){
				m_bRunFlag = true;
				m_bRunning = false;		
				m_backThread = new BackThreadRunnable();
				m_backThread.start();
			}
		}
	}

	/**
	 * Restored tasks are keyed by their first clip code and come back as COMPLETED when isDone is
	 * "true", otherwise PAUSE, so none runs until StartTask; the record's description is passed as
	 * the task URL. An item with no clip codes throws, and Init's catch stops the loading there.
	 */
	private void readTask() {
		List<BasePlayable> videos = Localuncompleted.getPlayables(30);
		for(int i=0;i<videos.size();i++){
			BasePlayable play_item = videos.get(i);
			Task task = new Task( play_item.getClipCodes().get(0), play_item.getDesc(), play_item.getUrl(), 
						play_item.getIsDone()!=null && play_item.getIsDone().equals("true") ? TASK_COMPLETED:TASK_UNCOMPLETED_PAUSE);
			m_mapTask.put(play_item.getClipCodes().get(0), task);
		}
	}

	private boolean writeTask( Task task) {
		return false;
	}

	/**
	 * The single download worker; m_backThread refers to it until it exits through the empty-queue
	 * branch or an exception.
	 */
	private class BackThreadRunnable extends Thread {
		public void run() {			
			Debug.Err( TAG, "Start Download Thread ..." );
			Task task = null;												
			try {
				while ( m_bRunFlag && ! this.isInterrupted() ) {					
					m_bRunning = true;
					// Without Wi-Fi the loop polls once a second and never takes a task from the
					// queue.
					if( bNetUnable == true) {
						// 没有WiFi连接，无法下载
						synchronized( m_backThread ) {
							wait(1000);
						}
						continue;
					}
					// When the last transfer ended without a network, `task` still holds that
					// task, so this pass retries it instead of polling the queue, unless it was
					// paused, deleted or queued again meanwhile.
					if (bNetworkUnable == true) {
						bNetworkUnable = false;
						if (task != null && (m_mapTask.get(task.ItemCode) != task
								|| task.getState() == TASK_UNCOMPLETED_PAUSE
								|| m_queTask.contains(task))) {
							task = m_queTask.poll();
						}
					} else {
						task = m_queTask.poll();// 取队列的头一个
					}
					// Each polled task is taken off the queue for good, whether or not its
					// transfer succeeds.
					if ( task != null ) {
						strCurrentTask = task.ItemCode;
						// 无论下载成功与否，都将取出这个Task
						DownloadByURL( task ); // 当前的序列
						strCurrentTask = null;
						progress = 0;
						fileSize = 0;
						// With Wi-Fi still up the DTA is dropped so the next task gets a new one
						// from DownloadByURL; with Wi-Fi gone the retry flag is set instead.
						if(bNetUnable == false)
						{
							bNetworkUnable = false;
							Stop();
						}
						else
						{
							bNetworkUnable = true;
						}
						Log.i(TAG, "run1: " + task.ItemCode);
						// 当前的序列结束后，wait  500ms
						synchronized( m_backThread ) {
							wait(500);
						}						
					}
					else
					{
						Log.i(TAG, "runStop1");
						// The queue is checked again under the lock that AddTask and StartTask
						// use, so a task queued just now is not left without a thread.
						synchronized (DownloadService.this) {
							if (!m_queTask.isEmpty()) {
								continue;
							}
							m_bRunFlag = false;
							m_backThread = null;
						}
						strCurrentTask = null;
						progress = 0;
						fileSize = 0;
						Stop();
						break;
					}
				}
				Log.i(TAG, "runStop2");
				m_bRunning = false;
			} catch (Exception e) {
				// Clearing m_backThread lets the next AddTask or StartTask start a new thread,
				// including after the interrupt sent by onDestroy ends a wait.
				Log.i(TAG, "runStop3");
				m_backThread = null;
				e.printStackTrace();
			}
			Log.i(TAG, "runStop4");
			Debug.Err( TAG, "Download Thread Closed" );			
		}
	}
	
	/**
	 * Static, so it is shared by every service instance; it serializes the DTA callbacks with the
	 * network-loss handler.
	 */
	private static ReentrantLock s_Lock = new ReentrantLock();
	
	/**
	 * Does nothing when no DTA exists; otherwise the DTA is stopped and released, so the next
	 * transfer creates a new one.
	 */
	private void Stop()
	{	
		if(dta!=null)
		{
			dta.Stop();
			dta = null;
		}
	}	
	
	/**
	 * Reuses the current DTA or creates one and registers the callbacks below; the run loop treats
	 * this call's return as the end of the transfer.
	 */
	private void DownloadByURL(Task task) {
		
		if (dta == null) {
			dta = new DTA();
		}
		
		dta.Init( task.strUrl, task.ItemCode, new IDTA.IObserverDTA(){
			public void willInit( String strItemCode )
			{					
				s_Lock.lock();

				// Counters and the speed baseline start from zero for each item.
				completedVideo = 0;
				completedProgress = 0;
				for(IObserverDownload Observer : ObserverList) {
					Observer.willInit(strItemCode);
				}				
				
				
				m_lTotalFileSizeHistroy = 0;
				m_lStartTime = 0;
				
				s_Lock.unlock();
			}

			// Clip count and size are stored, the size in MiB is saved to the item's record, then
			// observers get the raw values.
			public void didInit(String strItemCode, List<Long> m_aryBandWidth,
				int n_ClipCounts, int n_FileSize) {
				s_Lock.lock();

				// An item with no clips is marked as failed and its progress saved, though the
				// values below are still stored.
				if( n_ClipCounts < 1 ) {
					m_mapTask.get(strItemCode).bState = TASK_UNCOMPLETED_ERROR;
					updateCurrent(strItemCode);
				}
				num = n_ClipCounts;
				// Integer division to whole MiB; for example 5,500,000 bytes gives 5 and anything
				// under 1 MiB gives 0.
				fileSize = n_FileSize / (1024*1024);
				
				BasePlayable p = new BasePlayable();
				p.setCode(strItemCode);
				p.setFilesize(fileSize);
				Localuncompleted.updateFilesize(p);
				
				for(IObserverDownload Observer : ObserverList)
				{
					Observer.didInit(strItemCode, m_aryBandWidth,
							n_ClipCounts, n_FileSize);
				}
				
				s_Lock.unlock();
			}

			public void willDownload( String strItemCode,int nIndex, long lTotalFileSize )
			{				
				s_Lock.lock();
				
				for(IObserverDownload Observer : ObserverList)
				{
					Observer.willDownload(strItemCode, nIndex);
				}
							
				s_Lock.unlock();
			}
			
			@Override
			public void doingDownload(String strItemCode,int nIndex,int percent, long lTotalFileSize) {
				
				s_Lock.lock( );			
				
				// Finished clips count 10000 each; with num 4, one clip done and percent 5000,
				// curProgress is 15000 and progress 3750.
				curProgress = completedProgress + percent;
				progress = curProgress / num;
				
				// Rate is the byte delta since the previous callback, times 1000, divided by the
				// elapsed milliseconds; for example, 51200 over 500 ms gives 102400. The first
				// call after willInit measures from m_lStartTime 0. Two calls in the same
				// millisecond count as 1 ms apart.
				long lBytesPerSec = (lTotalFileSize - m_lTotalFileSizeHistroy) * 1000 /  Math.max(1, System.currentTimeMillis() - m_lStartTime);
				
				lSpeed = lBytesPerSec;
				
				Log.e( "wzx123456", "["  + lBytesPerSec 
						+ ", " + (lTotalFileSize - m_lTotalFileSizeHistroy) 
						+ ", " + (System.currentTimeMillis() - m_lStartTime) + "]");
				
				for(IObserverDownload Observer : ObserverList) {
					Observer.doingDownload(strItemCode, nIndex, percent, lBytesPerSec, progress);
				}
				
				// The baseline moves only after observers are told, so the next rate covers the
				// span since this call.
				m_lStartTime = System.currentTimeMillis();
				m_lTotalFileSizeHistroy = lTotalFileSize;
				
				s_Lock.unlock();
			}

			@Override
			public void didDownload(String strItemCode,int nIndex) {
				s_Lock.lock();
				
				completedVideo++;
				// With num 4, after the third clip completedProgress is 30000 and progress is
				// 7500.
				completedProgress = completedVideo * 10000;
				progress = completedProgress / num;
				
				for(IObserverDownload Observer : ObserverList) {
					Observer.didDownload(strItemCode, nIndex,progress);
				}
				
				s_Lock.unlock();
			}

			// Marks the task completed and saves state, the DTA's first file name and the finish
			// time as yyyy/MM/dd HH:mm, before notifying observers.
			@Override
			public void onCompleted( String strItemCode ) {
				s_Lock.lock();
				m_mapTask.get(strItemCode).setState(TASK_COMPLETED);
				Calendar c = Calendar.getInstance( Locale.CHINA );
				SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
				String filename = binder.getFilename();
				BasePlayable p = new BasePlayable();
				p.setCode(strItemCode);
				p.setFilename(filename);
				p.setDate(s.format(c.getTime()));
				Localuncompleted.updatestate(p);
				Localuncompleted.updatefilename(p);
				Localuncompleted.updatedate(p);
				for(IObserverDownload Observer : ObserverList) {
					Observer.onCompleted( strItemCode );
				}
				s_Lock.unlock();
			}
			
			// Low storage marks the task as failed and saves its progress before observers are
			// told.
			@Override
			public void onLowSDCard( String strItemCode ) {
				s_Lock.lock();
				m_mapTask.get(strItemCode).bState = TASK_UNCOMPLETED_ERROR;
				updateCurrent(strItemCode);
				for(IObserverDownload Observer : ObserverList) {
					Observer.onLowSDCard( strItemCode );
				}
				s_Lock.unlock();
			}
		});
	}
	
	/**
	 * Mutable record shared by map and queue; the run loop compares instances by identity to tell
	 * whether a task was replaced or deleted.
	 */
	public class Task {
		Task( String code, String url, String imageUrl, int state ) {
			ItemCode 	= code;
			strUrl		= url;
			strImageUrl = imageUrl;
			bState		= state;
		}
		
		String ItemCode;
		String strUrl;
		String strImageUrl;
		int bState;
		
		public void setState(int state) {
			bState = state;
		}
		public int getState() {
			return bState;
		}
	}

	private class DeleteThread extends Thread {
		private String strItemCode;

		public DeleteThread (final String code){
			strItemCode = code;
		}
		public void run() {
			// The deleted path is the item code as a subdirectory of the m3u8 cache directory.
			Cache.RemoveDir( GlobalVar.GetM3u8CacheDir().toString() +"/"+ strItemCode +"/");
		}
	}
}
