/*
 * Runs a background download queue for programs. Bound clients add, start, pause and delete tasks
 * through the binder, which keeps tasks in an in-memory map loaded from the database and queues
 * them for a single worker thread. The worker dequeues a task, resolves its play URL, opens a
 * LiveSession into that video's movies directory, and reports to registered observers, partly
 * through the session listener, which always acts on the shared current task. A connectivity
 * receiver tracks whether Wi-Fi is connected: the worker waits while it is not, and a disconnect
 * marks the running task as failed and closes its session. Task state is written to the database
 * when a task is added, after each worker pass, and on destroy.
 */
package com.lanvezo.common.LocalPlayback;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanvezo.Epg.EpgServer;
import com.lanvezo.comm.R;
import com.lanvezo.common.LocalPlayback.httplive.HttpLiveException;
import com.lanvezo.common.LocalPlayback.httplive.LiveSession;
import com.lanvezo.common.LocalPlayback.tools.ExternalStorageHelper;
import com.lanvezo.common.LocalPlayback.tools.HttpManager;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocalPlaybackService extends Service {
    private static final String TAG = "LocalPlaybackService";

    /**
     * Passed to DeleteTaskThread in place of a video code to remove the whole movies directory
     * instead of one video's folder.
     */
    private static final String COMMAND_DELETE_ALL_TASKS = "delete_all_tasks";

    /**
     * Upper bound on EPG play-URL lookups per task in queryPlayUrl.
     */
    private static final int MAX_NUM_RETRIES = 3;

    /**
     * Guarded by locking the set itself, both when registering and when notifying, so callbacks
     * run while that lock is held.
     */
    private Set<OnDownloadObserver> mDownloadObservers = new HashSet<OnDownloadObserver>();

    // 用于存储所有的下载任务信息，key值为节目videoCode
    private Map<String, LocalPlaybackTask> mTasksMap = new LinkedHashMap<String, LocalPlaybackTask>();

    // 已被激活的下载任务队列
    private ConcurrentLinkedQueue<LocalPlaybackTask> mActivatedTasksQueue = new ConcurrentLinkedQueue<LocalPlaybackTask>();

    private LocalPlaybackDatabase mDatabase;

    private LocalPlaybackBinder mBinder = new LocalPlaybackBinder();

    /**
     * Created in onCreate, so posted toasts run on the service's main thread even when requested
     * from the worker.
     */
    private Handler mHandler;

    /**
     * Becomes true only after readTasks finishes on its background thread; network changes are
     * ignored until then and clients can poll it through isReady.
     */
    private boolean mIsReady = false;

    /**
     * Created and cleared under the service lock, the same lock stopCurrentTask takes, so a close
     * from a client thread targets the session the worker is using.
     */
    private LiveSession mLiveSession;

    /**
     * Non-null only while the worker is processing a task; every listener callback dereferences
     * it, so they must only fire inside that window.
     */
    private LocalPlaybackTask mCurrentTask;

    /**
     * Created lazily by startAsyncDownload; the loop ends when onDestroy sets this to null and
     * interrupts it.
     */
    private Thread mDownloadThread;

    private Runnable mDownloadRunnable = new Runnable() {
        public void run() {
            // An interrupt during sleep is caught and clears the flag, so ending the loop after
            // onDestroy relies on this field having been set to null.
            while (mDownloadThread != null && !mDownloadThread.isInterrupted()) {
                // While Wi-Fi is down, queued tasks stay queued and are picked up once it returns.
                if (!mNetworkAvailable) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                LocalPlaybackTask task = null;
                synchronized (mActivatedTasksQueue) {
                    task = mActivatedTasksQueue.poll();
                }

                if (task == null) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Set before any callback, because the listener methods below read mCurrentTask
                // instead of the local task.
                mCurrentTask = task;
                String videoCode = task.getVideoCode();
                task.setStatus(LocalPlaybackTask.TASK_STATUS_DOWNLOADING);
                synchronized (mDownloadObservers) {
                    for (OnDownloadObserver observer : mDownloadObservers) {
                        observer.onStart(task);
                    }
                }
                // Blocks for up to three EPG lookups; the task is already DOWNLOADING, so a pause
                // during the lookup is seen by the check below.
                String playUrl = queryPlayUrl(task.getItemCode(), videoCode);

                // All lookups failed; onError turns the still-DOWNLOADING task into ERROR and
                // posts an error toast.
                if (TextUtils.isEmpty(playUrl)) {
                    mDownloadListener.onError();
                } else if (task.getStatus() == LocalPlaybackTask.TASK_STATUS_DOWNLOADING && mNetworkAvailable) {
                    synchronized (LocalPlaybackService.this) {
                        mLiveSession = new LiveSession(ExternalStorageHelper.getMoviesStorageDir(
                                getApplicationContext(), videoCode));
                    }
                    mLiveSession.registerListener(mDownloadListener);
                    try {
                        mLiveSession.connect(playUrl);

                        // Duration and estimated size are copied only when the session's initial
                        // check passes; otherwise the task fails without reaching onConnected.
                        if (mLiveSession.initCheck()) {
                            task.setDuration(mLiveSession.getDuration());
                            task.setFileSize(mLiveSession.getEstimateFileSize());
                            synchronized (mDownloadObservers) {
                                for (OnDownloadObserver observer : mDownloadObservers) {
                                    observer.onConnected(task);
                                }
                            }
                            mLiveSession.download();
                        } else {
                            mDownloadListener.onError();
                        }
                    } catch (HttpLiveException e) {
                        e.printStackTrace();
                        mDownloadListener.onError();
                    }
                }

                // After a Wi-Fi drop the task must end failed unless it finished or was paused;
                // onError only acts on DOWNLOADING, so a task already set to ERROR by
                // handleNetworkState gets no second error toast.
                if (!mNetworkAvailable && task.getStatus() != LocalPlaybackTask.TASK_STATUS_COMPLETED
                        && task.getStatus() != LocalPlaybackTask.TASK_STATUS_PAUSE) {
                    mDownloadListener.onError();
                }

                // 未被用户操作过导致任务取消
                if (task.getStatus() == LocalPlaybackTask.TASK_STATUS_DOWNLOADING) {
                    // A session that ended without completing or failing leaves the task paused,
                    // which lets addTask or startTask queue it again.
                    task.setStatus(LocalPlaybackTask.TASK_STATUS_PAUSE);
                }

                synchronized (mDownloadObservers) {
                    for (OnDownloadObserver observer : mDownloadObservers) {
                        observer.onFinish(task);
                    }
                }

                // Persists the final status, progress and size before mCurrentTask is cleared
                // below.
                updateCurrentTask();

                // The listener is detached under the same lock used for creation, so a late
                // session callback cannot reach a cleared mCurrentTask through it.
                synchronized (LocalPlaybackService.this) {
                    if (mLiveSession != null) {
                        mLiveSession.unregisterListener();
                    }
                    mLiveSession = null;
                }
                mCurrentTask = null;
            }
        }
    };

    private LiveSession.OnDownloadListener mDownloadListener = new LiveSession.OnDownloadListener() {

        @Override
        public void onDownload(double percentage) {
            // Stored as a fraction: onCompleted writes 1.0 for a finished download.
            mCurrentTask.setDownloadedPercent(percentage);
            synchronized (mDownloadObservers) {
                for (OnDownloadObserver observer : mDownloadObservers) {
                    observer.onDownload(mCurrentTask);
                }
            }
        }

        @Override
        public void onCompleted() {
            Log.i(TAG, "[" + mCurrentTask.getVideoCode() + ", " + mCurrentTask.getProgramName() + "] onCompleted()");
            mCurrentTask.setDownloadedPercent(1.0d);
            mCurrentTask.setStatus(LocalPlaybackTask.TASK_STATUS_COMPLETED);
            mCurrentTask.setFilePath(mLiveSession.getCompletedFilePath());

            // The actual size replaces the estimate from connect only when positive; a zero or
            // negative value keeps the estimate.
            int realFileSize = mLiveSession.getRealFileSize();
            if (realFileSize > 0) {
                mCurrentTask.setFileSize(realFileSize);
            }
            mCurrentTask.setCompletedTime(System.currentTimeMillis());

            synchronized (mDownloadObservers) {
                for (OnDownloadObserver observer : mDownloadObservers) {
                    observer.onCompleted(mCurrentTask);
                }
            }

            // For an episode the title becomes, for example, "Name [3]" for episode index 3.
            postNotification(getString(R.string.msg_download_completed) + titleForTask(mCurrentTask));
        }

        @Override
        public void onLowExternalStorage() {
            Log.i(TAG, "[" + mCurrentTask.getVideoCode() + ", " + mCurrentTask.getProgramName()
                    + "] onLowExternalStorage()");
            // Only a task still downloading is turned into an error; a paused task keeps its
            // status but still gets the toast.
            if (mCurrentTask.getStatus() == LocalPlaybackTask.TASK_STATUS_DOWNLOADING) {
                mCurrentTask.setStatus(LocalPlaybackTask.TASK_STATUS_ERROR);

                synchronized (mDownloadObservers) {
                    for (OnDownloadObserver observer : mDownloadObservers) {
                        observer.onLowExternalStorage(mCurrentTask);
                    }
                }
            }

            postNotification(getString(R.string.msg_low_external_storage));
            // The status is no longer DOWNLOADING here, so this call only logs and posts no second
            // toast.
            onError();
        }

        @Override
        public void onError() {
            Log.i(TAG, "[" + mCurrentTask.getVideoCode() + ", " + mCurrentTask.getProgramName() + "] onError()");
            // 未被用户操作过导致错误
            if (mCurrentTask.getStatus() == LocalPlaybackTask.TASK_STATUS_DOWNLOADING) {
                mCurrentTask.setStatus(LocalPlaybackTask.TASK_STATUS_ERROR);

                synchronized (mDownloadObservers) {
                    for (OnDownloadObserver observer : mDownloadObservers) {
                        observer.onError(mCurrentTask);
                    }
                }

                postNotification(getString(R.string.msg_download_error) + titleForTask(mCurrentTask));
            }
        }
    };

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Network: " + intent.getData());
            // Each connectivity broadcast re-reads Wi-Fi state; action is taken only when it
            // differs from the stored value.
            updateNetworkState();
        }
    };

    // 当前 WiFi 是否已连接
    private boolean mNetworkAvailable = false;

    /**
     * Network watching starts while mIsReady is still false, so the initial state check sets
     * mNetworkAvailable without posting a toast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        mDatabase = LocalPlaybackDatabase.getDatabase(getApplicationContext());
        startWatchingNetwork();

        // Tasks load off the main thread; isReady reports when the map is filled.
        new Thread(new Runnable() {

            @Override
            public void run() {
                readTasks();
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Persists the running task, empties the queue and stops the worker before closing the live
     * session, so the worker cannot start another task.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopWatchingNetwork();
        updateCurrentTask();

        mTasksMap.clear();
        synchronized (mActivatedTasksQueue) {
            mActivatedTasksQueue.clear();
        }
        if (mDownloadThread != null) {
            mDownloadThread.interrupt();
            mDownloadThread = null;
        }

        stopCurrentTask();
    }

    private void readTasks() {
        // The map is keyed by video code, so a duplicate code in the database keeps the later
        // row's task while keeping the first insertion position.
        List<LocalPlaybackTask> tasks = mDatabase.queryTaskList();
        for (LocalPlaybackTask task : tasks) {
            mTasksMap.put(task.getVideoCode(), task);
        }

        mIsReady = true;
    }

    /**
     * At most one worker thread exists; later calls do nothing while it is set, since an idle
     * worker keeps polling the queue.
     */
    private void startAsyncDownload() {
        if (mDownloadThread == null) {
            mDownloadThread = new Thread(mDownloadRunnable);
            mDownloadThread.start();
        }
    }

    /**
     * Closing the session is how pause, delete, disconnect and destroy end a running download.
     */
    private void stopCurrentTask() {
        synchronized (this) {
            if (mLiveSession != null) {
                mLiveSession.close();
            }
        }
    }

    private void updateCurrentTask() {
        // Read once into a local because the worker may clear mCurrentTask concurrently.
        LocalPlaybackTask task = mCurrentTask;
        if (task != null) {
            mDatabase.updateTask(task);
        }
    }

    private void handleNetworkState(boolean availabled) {
        synchronized (mActivatedTasksQueue) {
            // Toasts and stops happen only when something is running or queued, and not before
            // tasks are loaded.
            if (!mIsReady || (mCurrentTask == null && mActivatedTasksQueue.isEmpty())) {
                return;
            }
        }

        if (availabled) {
            postNotification(getString(R.string.msg_wifi_connected), false);

        } else {
            postNotification(getString(R.string.msg_wifi_disconnect), false);

            LocalPlaybackTask task = mCurrentTask;
            // Marking ERROR before closing makes the worker's later onError call find no
            // DOWNLOADING status, so only the disconnect toast is shown; queued tasks remain
            // queued.
            if (task != null && task.getStatus() == LocalPlaybackTask.TASK_STATUS_DOWNLOADING) {
                task.setStatus(LocalPlaybackTask.TASK_STATUS_ERROR);
            }

            stopCurrentTask();
        }
    }

    /**
     * Only the Wi-Fi connection counts; a mobile-data connection leaves mNetworkAvailable false.
     */
    private void updateNetworkState() {
        ConnectivityManager connect = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNet = connect
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Log.i(TAG, "wifiNetworkInfo" + wifiNet.isConnected()
                + wifiNet.isAvailable() + wifiNet.isRoaming()
                + wifiNet.isConnectedOrConnecting());
        boolean preStatus = mNetworkAvailable;
        if (wifiNet.isConnected()) {
            mNetworkAvailable = true;
        } else {
            mNetworkAvailable = false;
        }

        if (preStatus != mNetworkAvailable) {
            handleNetworkState(mNetworkAvailable);
        }
    }

    private void startWatchingNetwork() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, intentFilter);
        updateNetworkState();
    }

    private void stopWatchingNetwork() {
        unregisterReceiver(mNetworkReceiver);
    }

    /**
     * Returns null for a null task; episodes get their index appended in brackets.
     */
    private String titleForTask(LocalPlaybackTask task) {
        String title = null;
        if (task == null) {
            title = null;
        } else {
            title = task.getProgramName();
            if (task.isEpisode()) {
                title += " [" + task.getEpisodeIndex() + "]";
            }
        }
        return title;
    }

    private void postNotification(final String msg) {
        postNotification(msg, true);
    }

    /**
     * Posts through mHandler so the toast is shown on the main thread even when called from the
     * worker.
     */
    private void postNotification(final String msg, final boolean longTime) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Retries while the URL is still null, up to three EPG queries; an empty reply skips redirect
     * resolution and consumes an attempt, so three empty replies give null.
     */
    private static String queryPlayUrl(String itemCode, String videoCode) {
        String playUrl = null;

        int count = 0;
        while (playUrl == null && count < MAX_NUM_RETRIES) {
            String playInfo = EpgServer.GetEpgServer().QueryPlayUrl(1, itemCode, videoCode, 1, false);
            if (!TextUtils.isEmpty(playInfo)) {
                playUrl = HttpManager.getRedirectedUrl(playInfo);
            }
            count++;
        }
        return playUrl;
    }

    /**
     * Removes downloaded files on its own thread so binder callers are not blocked by disk work.
     */
    private class DeleteTaskThread extends Thread {

        private String videoCode;

        public DeleteTaskThread(String videoCode) {
            this.videoCode = videoCode;
        }

        @Override
        public void run() {
            // For the delete-all command the whole app movies directory is removed, if it exists.
            if (COMMAND_DELETE_ALL_TASKS.equals(videoCode)) {
                File root = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                if (root != null && root.exists()) {
                    ExternalStorageHelper.deleteDir(root);
                }
            } else {
                File target = ExternalStorageHelper.getMoviesStorageDir(
                        getApplicationContext(), videoCode);
                ExternalStorageHelper.deleteDir(target);
            }
        }
    }

    /**
     * Client API; methods run on the caller's thread while the worker runs on its own.
     */
    public class LocalPlaybackBinder extends Binder {

        public boolean isReady() {
            return mIsReady;
        }

        public void registerObserver(OnDownloadObserver observer) {
            synchronized (mDownloadObservers) {
                mDownloadObservers.add(observer);
            }
        }

        public void unregisterObserver(OnDownloadObserver observer) {
            synchronized (mDownloadObservers) {
                mDownloadObservers.remove(observer);
            }
        }

        public Map<String, LocalPlaybackTask> queryTasks() {
            // Returns the service's own map, not a copy, so later additions and removals show
            // through it.
            return mTasksMap;
        }

        /**
         * Returns false for an existing video code, re-queuing it when paused or failed; a new
         * task is stored, marked ACTIVATED, queued and the worker started, returning true.
         */
        public boolean addTask(LocalPlaybackTask task) {
            boolean result = true;
            String videoCode = task.getVideoCode();

            if (mTasksMap.containsKey(videoCode)) {
                LocalPlaybackTask _task = mTasksMap.get(videoCode);
                if (_task.getStatus() == LocalPlaybackTask.TASK_STATUS_PAUSE
                        || _task.getStatus() == LocalPlaybackTask.TASK_STATUS_ERROR) {
                    startTask(videoCode);
                }
                result = false;
            } else {
                mDatabase.addTask(task);
                mTasksMap.put(videoCode, task);

                // 默认为等待状态
                task.setStatus(LocalPlaybackTask.TASK_STATUS_ACTIVATED);

                synchronized (mActivatedTasksQueue) {
                    mActivatedTasksQueue.add(task);
                }
                startAsyncDownload();
            }
            return result;
        }

        /**
         * Unknown video codes return false without effect.
         */
        public boolean startTask(String videoCode) {
            if (mTasksMap.containsKey(videoCode)) {
                LocalPlaybackTask task = mTasksMap.get(videoCode);

                // 不存在已下载完成的任务以及正在等待队列中的任务
                synchronized (mActivatedTasksQueue) {
                    // Completed, downloading or already queued tasks are refused, so the queue
                    // holds each task at most once.
                    if (task.getStatus() == LocalPlaybackTask.TASK_STATUS_COMPLETED
                            || task.getStatus() == LocalPlaybackTask.TASK_STATUS_DOWNLOADING
                            || mActivatedTasksQueue.contains(task)) {
                        return false;
                    }
                    
                    // 将该任务加入等待队列
                    task.setStatus(LocalPlaybackTask.TASK_STATUS_ACTIVATED);
                    mActivatedTasksQueue.add(task);
                }
                // Ensures the worker exists, since a task may be started before any add.
                startAsyncDownload();

                return true;
            }
            return false;
        }

        /**
         * The session is closed before the status changes to PAUSE, so the worker's after-download
         * checks see PAUSE and report no error.
         */
        public boolean pauseTask(String videoCode) {
            if (!TextUtils.isEmpty(videoCode) && mTasksMap.containsKey(videoCode)) {
                LocalPlaybackTask task = mTasksMap.get(videoCode);
                
                // 若是当前正在下载，则需要停止
                if (task != null && task.getStatus() == LocalPlaybackTask.TASK_STATUS_DOWNLOADING) {
                    stopCurrentTask();
                }
                
                // 将任务状态切换为暂停
                task.setStatus(LocalPlaybackTask.TASK_STATUS_PAUSE);
                
                // 并将任务从下载队列中移除
                synchronized (mActivatedTasksQueue) {
                    mActivatedTasksQueue.remove(task);
                }

                return true;
            }

            return false;
        }

        /**
         * Pausing first closes any running session and removes the queue entry before the row and
         * files are deleted.
         */
        public boolean deleteTask(String videoCode) {
            if (!TextUtils.isEmpty(videoCode) && mTasksMap.containsKey(videoCode)) {
                pauseTask(videoCode);
                LocalPlaybackTask task = mTasksMap.remove(videoCode);

                if (task != null) {
                    mDatabase.deleteTask(task);

                    new DeleteTaskThread(task.getVideoCode()).start();

                    return true;
                }
            }

            return false;
        }

        /**
         * Returns false when there is nothing to delete; map and queue are emptied before the
         * session is closed so the worker finds no next task.
         */
        public boolean deleteAllTasks() {
            if (mTasksMap.isEmpty()) {
                return false;
            } else {
                mTasksMap.clear();
                synchronized (mActivatedTasksQueue) {
                    mActivatedTasksQueue.clear();
                }
                stopCurrentTask();

                mDatabase.deleteAllTasks();

                new DeleteTaskThread(COMMAND_DELETE_ALL_TASKS).start();

                return true;
            }
        }
    }

    /**
     * Per task the worker calls onStart, then onConnected if the session passes its check, and
     * always onFinish at the end; onDownload, onCompleted, onError and onLowExternalStorage come
     * from the download listener in between.
     */
    public interface OnDownloadObserver {
        void onConnected(final LocalPlaybackTask task);

        void onFinish(LocalPlaybackTask task);

        void onCompleted(LocalPlaybackTask task);

        void onStart(LocalPlaybackTask task);

        void onError(LocalPlaybackTask task);

        void onLowExternalStorage(LocalPlaybackTask task);

        void onDownload(LocalPlaybackTask task);
    }
}
