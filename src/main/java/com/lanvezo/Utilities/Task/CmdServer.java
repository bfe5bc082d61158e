/*
 * Runs queued ICommand objects one at a time, in the order they were added, on a single background
 * thread. start creates the thread and addTask enqueues a command and wakes the thread. The thread
 * polls the queue and waits up to 10 ms whenever it is empty. stop clears the running flag and
 * waits briefly for the loop to end.
 */
package com.lanvezo.Utilities.Task;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class CmdServer
{
	private String TAG="CmdExecuter";
	private volatile boolean m_isRunning=false;
	private BackThreadRunnable m_backThread;
	private volatile boolean m_hasFinished=false;
	private ConcurrentLinkedQueue<ICommand> m_taskQueue;
	
	
	public CmdServer()
	{
		m_taskQueue = new ConcurrentLinkedQueue<ICommand>();
	}
		
	/**
	 * Null commands, and commands added before start or after stop, are dropped.
	 */
	public void addTask(ICommand cmd)
	{
        if(m_isRunning){
        	if(cmd!=null){
        		m_taskQueue.add(cmd);
        		synchronized(m_backThread){m_backThread.notify();}	
        	}
        }
	}
	
	public void start()
	{
		if(!m_isRunning)
		{
			m_isRunning=true;
			m_hasFinished=false;
			m_backThread = new BackThreadRunnable();
			m_backThread.start();		
		}
	}
	
	public void stop()
	{
		if(m_isRunning)
		{
			m_isRunning=false;
			if(m_backThread!=null){
				synchronized(m_backThread){m_backThread.notify();}
		    	try
				{
					// Waits at most 100 ms; if the loop has not reached its end by then, the
					// thread is interrupted.
					m_backThread.join(100);
					if(!m_hasFinished)
						m_backThread.interrupt();
				}
				catch (InterruptedException e)
				{e.printStackTrace();}
			}				
		}
	}	
		
	private class BackThreadRunnable extends Thread{
		@Override
		public void run(){				
			try{
				while(m_isRunning){		
					ICommand cmd = m_taskQueue.poll();															
					if(cmd!=null)
					{
						try {
								Log.i(TAG, "command start execute:"+cmd);
								// A command that throws is logged, and the loop goes on to the
								// next one.
								cmd.Execute();
								Log.i(TAG, "command end execute:"+cmd);
						}
						catch (Exception e)
						{Log.i(TAG, "command execute error." + e.getMessage());}			
					}
					else{
						// wait is called on this thread object, which is m_backThread, so the
						// notify in addTask ends the wait early.
						synchronized(m_backThread){wait(10);}
					}															
				}
				m_hasFinished=true;
				Log.i(TAG, "stop TaskManager thread");
			}
			catch(Exception e)
			{e.printStackTrace();}
		}
	}
    
}
