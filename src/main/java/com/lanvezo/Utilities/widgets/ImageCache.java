/*
 * Loads images for the whole process. getImage returns a drawable at once when the query cache has
 * it; otherwise it queues the URL and returns the loading drawable, while five worker threads
 * download queued URLs, store results in m_dropbox and call the waiting handlers. Pending requests
 * sit in m_requests under m_requests_lock, with m_requests_sem counting new URLs. Readers see
 * finished images through m_querycache, a snapshot copied from the dropbox by update. The blocking
 * getImage and getImages wrap the handler form with semaphores and timeouts.
 */
package com.lanvezo.Utilities.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.comm.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageCache {

	public interface ImageCachedHandler {
		public void onImageLoadFailed(URL url);
		public void onImageCached(URL url, Drawable image);
	}
	
	private final static String TAG = "ImageCache";
	private final static int UPDATE_THRESHOLD = 5;	//suggestion for the querycache update threshold factor
	private static volatile ImageCache s_inst = null;
	/**
	 * Counts down per update call; the snapshot is rebuilt when it drops below zero, so starting
	 * at 5 the sixth call copies the dropbox and resets it.
	 */
	private AtomicInteger m_update_threshold = new AtomicInteger(UPDATE_THRESHOLD);
	
	private Map<String, Set<ImageCachedHandler>> m_requests = new HashMap<String, Set<ImageCachedHandler>>();
	/**
	 * Fair locks grant waiting threads the lock in arrival order.
	 */
	private Lock m_requests_lock = new ReentrantLock(true);	//fair lock for thread synchronization to ensure thread entering queue in FIFO
	/**
	 * One permit per URL newly entered into m_requests; a worker takes a permit before removing an
	 * entry.
	 */
	private Semaphore m_requests_sem = new Semaphore(0);
	
	private Resources m_rsc;
	private Drawable s_loading_image;
	private File s_cachedir;
	
	/**
	 * Replaced whole, never modified, so readers call get() without a lock; values are weak, so an
	 * entry can read null once its drawable is collected.
	 */
	private AtomicReference<HashMap<String, WeakReference<Drawable>>> m_querycache = new AtomicReference<HashMap<String, WeakReference<Drawable>>>(new HashMap<String, WeakReference<Drawable>>());
	/**
	 * Written by workers and holds every download result, including null drawables from failed
	 * loads.
	 */
	private Map<String, WeakReference<Drawable>> m_dropbox = new HashMap<String, WeakReference<Drawable>>();
	private Lock m_dropbox_lock = new ReentrantLock(true);
	
	/**
	 * Double-checked lazy creation; volatile lets other threads see the finished instance, and
	 * only the first context is used.
	 */
	public static ImageCache get(Context context)
	{
		if( s_inst == null )
		{
			synchronized(ImageCache.class)
			{
				if( s_inst == null )
				{
					s_inst = new ImageCache(context);
				}
			}
		}
		return s_inst;
	}
	
	protected ImageCache(Context context)
	{
		m_rsc = context.getResources();
		s_loading_image = m_rsc.getDrawable(R.drawable.loading_default);
		
		//check cache dir
		s_cachedir = GlobalVar.GetImageCacheDir();
		// A missing or unwritable directory is only logged; workers start with it anyway.
		if(s_cachedir == null || (!s_cachedir.exists() && !s_cachedir.mkdirs()))
		{
			Log.i(TAG, "Create cache dir failed");
		}
		else if(!s_cachedir.canWrite())
		{
			Log.i(TAG, "Can't write to cache dir");
		}
		
		//init threads
		for(int i=0; i<5; i++)
		{
			// Five workers per instance, each looping forever on the request queue.
			new Thread(new ImageWorker(s_cachedir, context)).start();
		}
	}	

	private void update()
	{
		update(true);
	}
	
	private void update(boolean lock)
	{
		// update runs only from getImage when a URL is in the dropbox but not the snapshot, so
		// until the sixth such call those lookups queue the URL again.
		if(m_update_threshold.decrementAndGet() < 0)
		{
			//reset update threshold
			m_update_threshold.set(UPDATE_THRESHOLD);
			
			//update query cache
			if(lock)
			{
				m_dropbox_lock.lock();
			}
				
			try{
				// Copying under the lock gives a consistent snapshot; update(false) is for callers
				// already holding m_dropbox_lock.
				HashMap<String, WeakReference<Drawable>> newqcache = new HashMap<String, WeakReference<Drawable>>(m_dropbox);
				m_querycache.set(newqcache);
			} finally {
				if(lock)
				{
					m_dropbox_lock.unlock();
				}
			}
		}
	}
	
	public boolean containsKey(String url)
	{
		WeakReference<Drawable> dref = m_querycache.get().get(url);
		return dref != null && dref.get() != null;
	}
	
	public void clear()
	{
		m_requests_lock.lock();
		try
		{
			// Queued URLs and handlers go, but permits stay; a worker taking one finds the map
			// empty and loops.
			m_requests.clear();
		}finally
		{
			m_requests_lock.unlock();
		}
	}
	
	public Drawable[] getImages(List<String> urls, int secsWait)
	{
		if(urls == null || urls.size() == 0)
		{
			return null;
		}
		
		for (int i = 0; i < urls.size(); i++) {
			if (!urls.get(i).startsWith("http")) {
				urls.remove(i);
				i--;
			}
		}
		
		Semaphore sem = new Semaphore(0);
		final Drawable[] result = new Drawable[urls.size()];
		// A load that fails is reported after each attempt; each slot releases one permit.
		final boolean[] released = new boolean[urls.size()];
		int pending = 0;
		for(int i=0; i<urls.size(); i++)
		{
			final int index = i;
			ImageCachedHandler waitHandler = new ImageCachedHandler() {
				
				@Override
				public void onImageLoadFailed(URL url) {
					Log.i(TAG, "Load failed " + url);
					synchronized(result) {
						result[index] = s_loading_image;
						// Only the first callback for a slot releases a permit; a later one, such
						// as a success after a failed attempt, only overwrites the drawable.
						if(released[index])
							return;
						released[index] = true;
					}
					sem.release();
				}
				
				@Override
				public void onImageCached(URL url, Drawable image) {
					synchronized(result) {
						result[index] = image;
						if(released[index])
							return;
						released[index] = true;
					}
					sem.release();
				}
			};
			Drawable d = getImage(urls.get(i), waitHandler);
			// A handler may fill the slot before getImage returns, so only an empty slot takes the
			// immediate value.
			synchronized(result) {
				if(result[index] == null)
				{
					result[index] = d;
				}
			}
			// Counts slots awaiting a callback: three URLs with one cached give pending 2, and
			// tryAcquire waits up to secsWait seconds for both permits; on timeout, unanswered
			// slots keep what getImage returned.
			if(d == null || d == s_loading_image)
			{
				pending++;
			}
		}
		
		try {
			sem.tryAcquire(pending, secsWait, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public Drawable getImage(String url)
	{
		final Semaphore sem = new Semaphore(0);
		//using final array for simulating global variable
		final Drawable[] result = new Drawable[1];
		Drawable retval = null;
		if(url != null && url.startsWith("http"))
		{
			ImageCachedHandler waitHandler = new ImageCachedHandler() {
				
				@Override
				public void onImageLoadFailed(URL url) {
					Log.i(TAG, "Load failed " + url);
					synchronized(result) {
						result[0] = s_loading_image;
					}
					sem.release();
				}
				
				@Override
				public void onImageCached(URL url, Drawable image) {
					synchronized(result) {
						result[0] = image;
					}
					sem.release();
				}
			};
			Drawable d = getImage(url, waitHandler);
			synchronized(result) {
				if(result[0] == null)
				{
					result[0] = d;
				}
			}
			if(d != null && d != s_loading_image)
			{
				return d;	// cached: no handler will be called
			}
			
			try {
				// Waits up to three seconds for the first callback; on timeout result[0] still
				// holds the immediate value, and an interrupt gives the placeholder.
				sem.tryAcquire(3, TimeUnit.SECONDS);
				
				retval = result[0];	
			} catch (InterruptedException e) {
				e.printStackTrace();
				retval = s_loading_image;
			}
		}
		else
		{
			// Null or non-http URLs get the placeholder without queueing; resource ids are only
			// handled by the handler form.
			retval = s_loading_image;
		}
		return retval;
	}
	
	public Drawable getImage(int resid)
	{
		return m_rsc.getDrawable(resid);
	}
	
	//if image cached, RETURN it
	//else put in the download queue, RETURN loading icon
	//when the download ends, the handler is called via onImageCached or onImageLoadFailed
	public Drawable getImage(final String url, final ImageCachedHandler handler)
	{
		Drawable retval = null;
		// A non-http string is parsed as a resource id; any RuntimeException, such as a bad number
		// or unknown id, yields the placeholder with no handler call.
		if(url.startsWith("http") == false)
		{
			try
			{
				Integer i = Integer.valueOf(url);
				retval = m_rsc.getDrawable(i.intValue());	
			}catch(RuntimeException e){
				retval = s_loading_image;
			}
		}
		else if(containsKey(url))
		{
			// The reference can be collected between containsKey and this read; then the URL is
			// requested again and null is returned.
			retval = m_querycache.get().get(url).get();
			if(retval == null)
			{
				// the weak reference has been reclaimed meanwhile, request again
				addRequest(url, handler);
			}
		}
		else //syncing on m_dropbox since access by worker threads
		{
			m_dropbox_lock.lock();
			
			//in case of delay, double check
			if(m_dropbox.containsKey(url))
			{
				// With the lock already held, update(false) counts toward a snapshot refresh
				// without relocking.
				update(false);
				
				m_dropbox_lock.unlock();
				
				if(containsKey(url))
				{
					return m_querycache.get().get(url).get();
				}
				
				//fall through
			}
			else
			{
				//fall through
				m_dropbox_lock.unlock();
			}
			
			addRequest(url, handler);
			
			retval = s_loading_image;
		}
		
		return retval;
	}
	
	private void addRequest(final String url, final ImageCachedHandler handler)
	{
		m_requests_lock.lock();
		try
		{
			// Only a new key releases a permit, so permits match distinct queued URLs; a repeat
			// URL joins the existing handler set, and a null handler still queues the download.
			if(!m_requests.containsKey(url))
			{
				m_requests.put(url, new HashSet<ImageCachedHandler>());
				m_requests_sem.release();
			}
			if( handler != null )
			{
				m_requests.get(url).add(handler);
			}
		}finally
		{
			m_requests_lock.unlock();
		}
	}
	
	private class ImageWorker implements Runnable
	{
		private static final int IMAGE_LOAD_RETRY_TIME = 2;
		private LoadImageTask m_task;
		public ImageWorker(File cachedir, Context context)
		{
			m_task = new LoadImageTask(cachedir, context);
		}
		
		@Override
		public void run()
		{
			Iterator<String> i;
			while(true)
			{
				try {
					// An interrupt is only printed and the loop carries on to the lock.
					m_requests_sem.acquire();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				m_requests_lock.lock();
				i = m_requests.keySet().iterator();
				if(i.hasNext())
				{
					String url = i.next();
					// Takes whichever key the HashMap yields first, so downloads need not follow
					// request order; once removed, handlers added later for the same URL start a
					// new request.
					Set<ImageCachedHandler> handlers = m_requests.remove(url);
					m_requests_lock.unlock();
					
					// Up to two attempts per URL; every attempt stores its result in the dropbox,
					// a null one too.
					for(int j=0;j<IMAGE_LOAD_RETRY_TIME;j++)
					{
						try {
							URL u = new URL(url);
							Drawable d = m_task.doTask(new URL(url));
							
							//save retrieved image						
							m_dropbox_lock.lock();
							
							m_dropbox.put(url, new WeakReference<Drawable>(d));
							
							// The lock is released before callbacks, so handlers run without the
							// worker holding it.
							m_dropbox_lock.unlock();
							
							if(handlers != null)
							{
								for(ImageCachedHandler h:handlers)
								{
									if(h != null)
									{
										// Each failed attempt notifies every handler, so a handler
										// can see onImageLoadFailed twice. On success, every
										// non-null handler gets onImageCached.
										if(d == null)
										{
											h.onImageLoadFailed(u);
										}
										else
										{
											h.onImageCached(u, d);
										}
									}
								}
							}
							//retry only when loading failed
							if(d != null)
							{
								break;
							}
						} catch (MalformedURLException e) {
							// A malformed URL ends the attempts without calling any handler, so
							// blocking callers wait out their timeout.
							e.printStackTrace();
							break;
						}
					}
				}
				else
				{
					m_requests_lock.unlock();
				}
			}
		}
	}
}
