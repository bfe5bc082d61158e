/*
 * Loads pictures into ImageViews off the UI thread and drops results a view no longer wants.
 * getImage shows a placeholder, records the view's newest URL in s_TaskWindow, queues the request
 * and posts s_Task. s_Task drains the queue: a single request goes to getSingleImage, while
 * several are merged into one map for getImageSet, and each of these starts a LoadUrlImageTask.
 * That task fetches drawables in the background and applies a result only while the window still
 * maps the view to the same URL, checking once before publishing and again on the UI thread. Queue
 * and window are shared between threads under s_Lock.
 */
package com.lanvezo.Utilities.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.comm.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReentrantLock;

public class ImageCache2 {
	public static final String TAG = "ImageCache2";

	/**
	 * Pairs a drawable with the URL it was loaded from, so the UI thread can check that URL is
	 * still the one wanted for the view.
	 */
	private static class InfoHolder {
		Drawable drawable;
		URL url;

		public InfoHolder(Drawable drawable, URL url) {
			this.drawable = drawable;
			this.url = url;
		}
	}

	private static class LoadUrlImageTask extends AsyncTask<Map<ImageView, URL>, Map<ImageView, InfoHolder>, Boolean> {
		private LoadImageTask m_Task = null;

		public LoadUrlImageTask(File cachedir, Context context) {
			m_Task = new LoadImageTask(cachedir, context);
		}

		@Override
		protected Boolean doInBackground(Map<ImageView, URL>... infoarray) {
			for (Map<ImageView, URL> info : infoarray) {
				for (ImageView image : info.keySet()) {
					Drawable bitmap = null;
					URL url = info.get(image);
					// ReflectedImageView targets get a mirrored bitmap; other views get the plain
					// one.
					if (image instanceof ReflectedImageView)
						bitmap = m_Task.doTask(url, true);
					else
						bitmap = m_Task.doTask(url);

					// 注意此处函数如果异常退出,就会出现一些当前想要显示的Image就不显示出来了。
					s_Lock.lock();
					try {
						// Only a view whose window entry still equals this URL gets the result; a
						// later getImage call with another URL or null makes it stale. A null
						// drawable is still published so the placeholder can be set.
						if (s_TaskWindow.containsKey(image)) {
							URL curUrl = s_TaskWindow.get(image);
							if (curUrl.equals(url)) {
								Map<ImageView, InfoHolder> progress = new HashMap<ImageView, InfoHolder>();
								InfoHolder holder = new InfoHolder(bitmap, url);
								progress.put(image, holder);
								publishProgress(progress);
								continue;
							} else {
								Log.d(TAG, "discards the obsolete bitmap from url:" + url);
							}
						} else {
							Log.d(TAG, "discards the obsolete bitmap:" + url);
						}
					} finally {
						s_Lock.unlock();
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Map<ImageView, InfoHolder>... values) {
			for (ImageView image : values[0].keySet()) {
				InfoHolder holder = values[0].get(image);
				Drawable bitmap = holder.drawable;
				URL url = holder.url;

				s_Lock.lock();
				try {
					// Checked again because getImage may have changed the window between
					// publishProgress and this UI-thread callback.
					if (s_TaskWindow.containsKey(image)) {
						URL curUrl = s_TaskWindow.get(image);
						if (curUrl.equals(url)) {
							// A failed load gives null, which leaves the loading placeholder in
							// view.
							if (bitmap == null) {
								image.setImageDrawable(null);
								image.setBackgroundResource(R.drawable.loading_default);
							} else {
								image.setImageDrawable(bitmap);
								image.setBackgroundDrawable(null);
							}

							// Removing the entry marks the view served, so any later result for
							// the same URL is discarded.
							s_TaskWindow.remove(image);
							image.invalidate();
						} else {
							Log.d(TAG, "discards the obsolete bitmap from url:" + url);
						}
					} else {
						Log.d(TAG, "discards the obsolete bitmap:" + url);
					}
				} finally {
					s_Lock.unlock();
				}
			}
		}

	}

	/**
	 * Requests from getImage, each a map with one view, in call order.
	 */
	private static volatile ArrayList<HashMap<ImageView, URL>> s_reqQueue = new ArrayList<HashMap<ImageView, URL>>();
	/**
	 * Holds the URL most recently asked for each view; one entry per view, so a new request
	 * replaces the old.
	 */
	private static volatile HashMap<ImageView, URL> s_TaskWindow = new HashMap<ImageView, URL>();
	private static ReentrantLock s_Lock = new ReentrantLock();
	/**
	 * Created while the class initializes, so s_Task runs on that thread's looper.
	 */
	private static Handler s_reqHandler = new Handler();

	private static Runnable s_Task = new Runnable() {

		@Override
		public void run() {
			s_Lock.lock();
			if (s_reqQueue.isEmpty()) {

			} else if (s_reqQueue.size() == 1) {
				HashMap<ImageView, URL> req = s_reqQueue.remove(0);
				getSingleImage(req);
			} else {
				// putAll in queue order lets later requests win: queued A→u1, B→u2, A→u3 give a
				// batch of A→u3 and B→u2.
				HashMap<ImageView, URL> reqs = new HashMap<ImageView, URL>();
				for (HashMap<ImageView, URL> req : s_reqQueue) {
					reqs.putAll(req);
				}
				s_reqQueue.clear();
				// Every queued request is now in this batch, so the posts made for them are
				// cancelled.
				s_reqHandler.removeCallbacks(s_Task);
				getImageSet(reqs);
			}
			s_Lock.unlock();
		}
	};

	/**
	 * Touches the view, so call from the UI thread. A null URL removes the window entry, which
	 * makes any load still running for this view be discarded.
	 */
	public synchronized static void getImage(ImageView image, URL url) {
		s_Lock.lock();
		image.setImageDrawable(null);
		image.setBackgroundResource(R.drawable.loading_default);

		if (url == null) {
			s_TaskWindow.remove(image);
		} else {
			HashMap<ImageView, URL> req = new HashMap<ImageView, URL>();
			req.put(image, url);
			s_TaskWindow.put(image, url);
			s_reqQueue.add(req);
			s_reqHandler.post(s_Task);
		}
		s_Lock.unlock();
	}

	private synchronized static void getSingleImage(HashMap<ImageView, URL> req) {
		File dir = GlobalVar.GetImageCacheDir();
		Context context = GlobalVar.g_Context;
		try {
			// If the pool rejects the task, the request is put back at the head of the queue
			// and tried again. The view keeps its placeholder and its window entry.
			new LoadUrlImageTask(dir, context).execute(req);
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "ThreadPool overflow, requeue request");
			requeue(req);
		}
	}

	private static void requeue(HashMap<ImageView, URL> req) {
		s_Lock.lock();
		try {
			s_reqQueue.add(0, req);
			// Half a second later, so that a full pool is not asked again at once.
			s_reqHandler.postDelayed(s_Task, 500);
		} finally {
			s_Lock.unlock();
		}
	}

	/**
	 * Loads in the map whose view and URL are not in s_TaskWindow are dropped by LoadUrlImageTask.
	 */
	public synchronized static void getImageSet(HashMap<ImageView, URL> imageSet) {
		File dir = GlobalVar.GetImageCacheDir();
		Context context = GlobalVar.g_Context;
		try {
			new LoadUrlImageTask(dir, context).execute(imageSet);
		} catch (RejectedExecutionException e) {
			// ThreadPool overflow
			e.printStackTrace();
			requeue(imageSet);
		}
	}
}
