/*
 * Runs ICommand objects asynchronously on a shared cached thread pool, reached through one lazily
 * created instance. addTask wraps each command in a MyCommand runnable, which logs around Execute
 * and prints an IOException instead of passing it on.
 */
package com.lanvezo.Utilities.Task;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CmdExecuter
{
	public static String TAG="commandServer";
	public static int THREAD_CNT_OF_POOL=10;

	/**
	 * Created on the first getInstance call and returned again on later calls.
	 */
	private static CmdExecuter g_instance=null;
	private static ThreadFactory factory=Executors.defaultThreadFactory();	
	private ExecutorService m_threadPool = null;
	
	
	private CmdExecuter()
	{
		// A cached pool starts a new thread when none is idle and reuses idle ones, so several
		// commands can run at once.
		m_threadPool=Executors.newCachedThreadPool(factory);
	}

	public static CmdExecuter getInstance()
	{
	  if(g_instance==null){
		  g_instance=new CmdExecuter();	
	  }
	  return g_instance;
    }
	
	public void addTask(ICommand cmd)
	{
		Log.i(TAG,"add command:"+cmd);		
		m_threadPool.execute(new MyCommand(cmd));
	}
	
	private class MyCommand implements Runnable
	{
		private ICommand m_cmd;
		
		public MyCommand(ICommand cmd)
		{
			m_cmd=cmd;
		}
		
		@Override
		public void run()
		{
			if(m_cmd!=null){				
				Log.e(TAG, "command start execute:"+m_cmd);
				try {m_cmd.Execute();}
				catch(IOException e1){
					e1.printStackTrace();
				}
				Log.e(TAG, "command end execute:"+m_cmd);				
			}						
		}
	}
}
