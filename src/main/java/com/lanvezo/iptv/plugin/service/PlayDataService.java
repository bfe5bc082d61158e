/*
 * A bound service that answers a media player's remote calls. It loads item details and play
 * addresses for a chosen episode and sends the results to one registered observer. It also queues
 * and queries offline downloads through a bound local playback service, saves watch history, and
 * uploads playback access logs. getDetail fills the shared state (m_item, m_program, m_data,
 * urlList, m_nEpsIndex), which getData and getUrl then read, so a client registers its observer
 * and calls getDetail before the other two. News mode treats each item of a category as one
 * episode; normal mode treats each video clip of one program as an episode.
 */
package com.lanvezo.iptv.plugin.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.BCTI_VideoClip;
import com.eltelin.QueryParam;
import com.eltelin.server.BctiFactory;
import com.eltelin.server.BctiServer;
import com.eltelin.server.IBctiServer;
import com.lanvezo.Epg.EpgFactory;
import com.lanvezo.Epg.EpgPlayPage;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.ZipUtil;
import com.lanvezo.Utilities.history.LocalStoreUtils;
import com.lanvezo.bctiv2.util.BctiHelper;
import com.lanvezo.common.LocalPlayback.LocalPlaybackService;
import com.lanvezo.common.LocalPlayback.LocalPlaybackTask;
import com.lanvezo.common.LocalPlayback.tools.ExternalStorageHelper;
import com.lanvezo.common.beans.BasePlayable;
import com.lanvezo.iptv.plugin.aidl.IPlayDataObserver;
import com.lanvezo.iptv.plugin.aidl.IPlayDataService;
import com.lanvezo.iptv.plugin.aidl.PlayData;
import com.lanvezo.player.VPlayer;
import com.lanvezo.player.vlc.accesslog.AccessLog;
import com.lanvezo.player.vlc.accesslog.AccessLogDatabase;
import com.lanvezo.player.vlc.tools.CipherHelper;
import com.lanvezo.vplayer.R;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayDataService extends Service
{
	private static final String TAG = "PlayDataService";
	
	/**
	 * The single callback target; registering replaces any earlier observer, and every
	 * notification is skipped while it is null.
	 */
	private IPlayDataObserver iPlayDataobserver;
	private BCTI_Item m_item;
	private BCTI_Program m_program;
	private String m_strItemCode;
	/**
	 * Position of the current episode: an index into the clip list in normal mode, or into the
	 * category item list in news mode.
	 */
	private int m_nEpsIndex = 0;
	private String m_strCategoryCode;
	/**
	 * Set by getDetail; chooses news mode, where episodes are category items, over normal mode,
	 * where episodes are clips of one program.
	 */
	private boolean bNews;
	private List<BCTI_Item> m_itemList = null;
	/**
	 * Total item count reported by the category query; in news mode it becomes the episode count
	 * in m_data.
	 */
	private volatile int nTotalCount = 0;

	/**
	 * Cache from episode position to play address, recreated by each getDetail; a failed query
	 * stores null under its key.
	 */
	private HashMap<Integer, String> urlList;
	
	private PlayData m_data;
	
	/**
	 * Stays null until the local playback service connects, so download calls fail until then.
	 */
	public LocalPlaybackService.LocalPlaybackBinder mLocalPlaybackBinder;

	private ServiceConnection conn = new ServiceConnection() 
    {
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
		}
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// The cast assumes the local playback service runs in this process and returns its own
			// binder class.
			mLocalPlaybackBinder=(LocalPlaybackService.LocalPlaybackBinder)service;
		}
	};
	
	/**
	 * Created while the service object is built on the main thread, so category results are
	 * handled there, after getDetail or getUrl has queued them.
	 */
	private Handler handler = new Handler()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

			// category item list received
			case 9:
			{
				Log.e("pds", "m_nEpsIndex = "+ m_nEpsIndex);
				Log.e("pds", "m_strCategoryCode = "+ m_strCategoryCode);

				// Message 9 carries the queried item page in obj and the query's total count under
				// "totalcount".
				m_itemList = (ArrayList<BCTI_Item>) msg.obj;
				nTotalCount = msg.getData().getInt("totalcount");
				// The page must contain the requested position, or the observer gets a failure
				// result.
				if(m_itemList == null || m_itemList.size() <= m_nEpsIndex)
				{
					if (iPlayDataobserver != null)
					{
						try
						{
							iPlayDataobserver.didGetItemDetail(false, null, null);
						}
						catch (RemoteException e)
						{
							Debug.Err(TAG, "RemoteException");
						}
					}
				}
				else
				{
					m_item = m_itemList.get(m_nEpsIndex);
					
			        if (m_item != null)
			        {
			        	m_strItemCode = m_item.getCode();
			        	// Loads full details for the selected item; the observer below fills
			        	// m_data and reports back.
			        	EpgFactory.GetPlayPageEpgInterface().GetItemDetail(m_strItemCode, new EpgPlayPage.IEpgPlayPageObserver()
			        	{
			        		@Override
			        		public void didGetItemDetail(BCTI_Item item)
				    		{
			    				m_item = item;
			    				
			    				if (m_item != null)
			    				{
			    					m_program = m_item.getProgram();
			    					
			    					try
			        	    		{
			        	    			m_data = new PlayData(m_strItemCode);
			        	    			m_data.setName(m_program.getName());
			        	    			m_data.setEpsCount(nTotalCount);

			        	    			// A news item is played as a single video, so its first
			        	    			// clip is used and the episode index is fixed at 0.
			        	    			m_data.setEpisodeIndex(0);
			        	    			m_data.setClipCode(m_program.getVideoClipList().get(0).getVideoCode());

				        	    		List<String> list = new ArrayList<String>();  
			        	    			
			        	    			// Builds up to five neighbouring titles for the player,
			        	    			// with all of them when the page is shorter than five.
			        	    			if(m_itemList.size() < 5)
			        	    			{
			        	    				for(int i=0; i<m_itemList.size(); i++)
			    	    					{
			        	    					list.add(m_itemList.get(i).getName());
			    	    					}
			        	    			}
			        	    			else
			        	    			{			        	    		
			    	    					// The five-title window is centred on the current item
			    	    					// and clamped to the list, e.g. size 10 and index 9
			    	    					// give start 7, clamped to 5, so titles 5 to 9.
			    	    					int index = m_nEpsIndex-2;
			    	    					if(index < 0)
			    	    					{
			    	    						index =0;
			    	    					}
			    	    					else if(index + 5 > m_itemList.size())
			    	    					{
			    	    						index = m_itemList.size()-5;
			    	    					}
			    	    					
			    	    					for(int i=0; i<5; i++)
			    	    					{
			    	    						list.add(m_itemList.get(index+i).getName());
			    	    					}
			        	    			}
			        	    			
			        	    			if(list == null || list.size() == 0)
			        	    			{
			        	    				Log.e("pds", "list == null");
			        	    			}
			        	    			else
			        	    			{
			        	    				Log.e("pds", "list != null");
			        	    			}
			        	    			
			        	    			m_data.setStringList(list);
			        	    			// Stores the address under m_nEpsIndex in urlList, which
			        	    			// the observer call below reads.
			        	    			getPlayUrl(m_nEpsIndex, m_program.getCode(), m_program.getVideoClipList().get(0));
			        	    		}
			        	        	catch (NullPointerException e)
									{
										Debug.Err(TAG, "NullPointerException");
										// Clearing the program makes a missing field or empty clip
										// list reach the observer as a failed detail lookup.
										m_program = null;
									}
			        	        	catch (IndexOutOfBoundsException e)
									{
										Debug.Err(TAG, "IndexOutOfBoundsException");
										m_program = null;
									}

			        	    		if (iPlayDataobserver != null)
			    	        		{
				    	        		try
				    	        		{
				    	        			if(m_program != null)
				    	        			{
				    	        				Debug.Msg(TAG, m_program.getCode() + " " + m_program.getName());
				    	        				iPlayDataobserver.didGetItemDetail(true, m_program.getCode(), m_program.getName());
				    	        				// This can be null when the address query failed;
				    	        				// getPlayUrl has already sent didAuth in that case.
				    	        				iPlayDataobserver.didGetPlayurl(urlList.get(m_nEpsIndex));			        	        			
				    	        			}
				    	        			else
				    	        			{
				    	        				Debug.Msg(TAG, "null");
				    	        				iPlayDataobserver.didGetItemDetail(false, null, null);
				    	        			}
				    	        		}
				    	        		catch (RemoteException e)
				    	    	        {
				    	    		    	Debug.Err(TAG, "RemoteException");
				    	    	        }
			    	        		}
			    				}			        			
				    		}
			        	});
			        }
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * All remote calls share the fields of this one service instance; calls from other processes
	 * arrive on binder threads.
	 */
	private final IPlayDataService.Stub binder = new IPlayDataService.Stub()
	{
		@Override
		public void registerObserver(IPlayDataObserver observer)
    	{
    		iPlayDataobserver = observer;
    	}

		@Override
    	public void unregisterObserver()
    	{
    		iPlayDataobserver = null;
    	}

		@Override
		public void getDetail(String itemCode, int eps_index, boolean flag, String category_code)
		{
			Debug.Err(TAG, "init: " + itemCode + " " + eps_index);

	    	// Starts a new lookup: the item, position, mode and category replace the previous
	    	// ones.
	    	m_strItemCode = itemCode;
			m_nEpsIndex = eps_index;
			
			urlList = new HashMap<Integer, String>();
			
			bNews = flag;
			m_strCategoryCode = category_code;
			
			if(bNews)
			{
                final QueryParam qp = new QueryParam();
                qp.pageIndex = 1;
                // Page size is the smallest multiple of ten above index+2, so the five-title
                // window fits: index 7 gives 10, index 8 gives 20.
                qp.pageSize = ((m_nEpsIndex+2)/10+1)*10;
				// The category query runs on the calling thread, and its result goes to the
				// handler as message 9.
				final List<BCTI_Item> aryItems = EpgServer.GetEpgServer().QueryCategoryItemList(m_strCategoryCode, qp, true);
				
				Message msg=new Message();
				msg.obj = aryItems;
				Bundle bundle = new Bundle();
				bundle.putInt("totalcount", qp.totalCnt);
				msg.setData(bundle);
				msg.what = 9;
				handler.sendMessage(msg);
			}
			else
			{
				// In normal mode details load through saveData, which also reports to the
				// observer.
				saveData(m_strItemCode);
			}
		}

		@Override
		public PlayData getData() throws RemoteException
		{
			// Null until a detail lookup has produced data; afterwards it reflects the last
			// lookup.
			return m_data;
		}

		@Override
		public String getUrl(int index) throws RemoteException
		{
			String url = null;

			// The position is stored first, so both modes use it as the current episode.
			m_nEpsIndex = index;

			Log.e("pds", "m_nEpsIndex = "+ m_nEpsIndex);
			Log.e("pds", "m_strCategoryCode = "+ m_strCategoryCode);
			// In news mode the list is queried again and the address reaches the observer through
			// didGetPlayurl, so this call returns null.
			if(bNews)
			{
				Log.e("pds", "bNews = true");

                final QueryParam qp = new QueryParam();
                qp.pageIndex = 1;
                qp.pageSize = ((m_nEpsIndex+2)/10+1)*10;
				final List<BCTI_Item> aryItems = EpgServer.GetEpgServer().QueryCategoryItemList(m_strCategoryCode, qp, true);
				
				Message msg=new Message();
				msg.obj = aryItems;
				Bundle bundle = new Bundle();
				bundle.putInt("totalcount", qp.totalCnt);
				msg.setData(bundle);
				msg.what = 9;
				handler.sendMessage(msg);
			}
			else
			{
				Log.e("pds", "bNews = false");

				List<BCTI_VideoClip> clips = (m_program == null) ? null : m_program.getVideoClipList();
				// Without loaded data or with an index outside the clip list, no address is
				// available.
				if (m_data == null || clips == null || index < 0 || index >= clips.size())
				{
					return null;
				}

				m_data.setClipCode(m_program.getVideoClipList().get(index).getVideoCode());
				// m_data follows the requested clip so getData reports the new episode.
				m_data.setEpisodeIndex(m_program.getVideoClipList().get(index).getEpisodeIndex());
				
				if(urlList != null)
				{
					url = urlList.get(index);
					
					// Either no query ran for this index yet or the stored one failed; both cases
					// query again here on the calling thread.
					if(url == null)
					{				        
				        getPlayUrl(index, m_program.getCode(), m_program.getVideoClipList().get(index));
				        url = urlList.get(index);
					}
				}
			}
			
			return url;
		}

		@Override
		public void OnKeyDown_VolumeUp() throws RemoteException
		{
		}

		@Override
		public void OnKeyDown_VolumeDown() throws RemoteException
		{
		}

		@Override
		public void OnPlayInfoChanged(PlayData data, int nCurEpsIndex) throws RemoteException
		{
		
		}

        @Override
        public String AddTask(String itemCode, int epsIndex) throws RemoteException {
            // The result is always a user-facing message string: failure by default, or the
            // "exists" or "success" message.
            String status = getString(R.string.msg_add_task_failed);

            if (mLocalPlaybackBinder == null) {
                return status;
            }

            BCTI_Program program = EpgFactory.GetDetailPageEpgInterface().GetItemDetail(itemCode);

            if (program == null) {
                return status;
            }
            List<BCTI_VideoClip> aryVc = program.getVideoClipList();

            // Requires a ready playback service and a clip at epsIndex; a negative index is not
            // covered by this check.
            if (mLocalPlaybackBinder == null || !mLocalPlaybackBinder.isReady() || aryVc == null || aryVc.size() <= epsIndex || aryVc.get(epsIndex) == null) {
                return status;
            }

            String videoCode = aryVc.get(epsIndex).getVideoCode();

            Map<String, LocalPlaybackTask> localTaskMap = mLocalPlaybackBinder.queryTasks();
            // Existing tasks are keyed by video code, so each clip is queued at most once.
            LocalPlaybackTask oldTask = localTaskMap.get(videoCode);

            if (oldTask != null) {
                status = getResources().getString(R.string.msg_task_exist);
                return status;
            }

            LocalPlaybackTask task = new LocalPlaybackTask();
            task.setVideoCode(videoCode);

            if (program != null) {
                task.setItemCode(program.getItemCode());
                task.setProgramName(program.getName());
                task.setImageUrl(((EpgServer) EpgServer.GetEpgServer()).getContextInfo().getImagSvrAddr() + program.getIcon());
                // Multi-episode programs record the clip's episode index, while single programs
                // record the program length instead.
                if (program.getEpisodenNume() > 1) {
                    task.setEpisode(true);
                    task.setEpisodeIndex(aryVc.get(epsIndex).getEpisodeIndex());
                } else {
                    task.setDuration(program.getLength());
                }
            }

            boolean result = mLocalPlaybackBinder.addTask(task);

            if (result) {
                status = getString(R.string.msg_add_task_success);
            }

            return status;
        }

		@Override
		public void OnPlayCancel(String strItemCode, int nEpsIndex, long lTime, long lDuration, PlayData data) throws RemoteException
		{
			// Saving history needs a network detail lookup, so it runs on its own thread and this
			// call returns at once.
			new Record(strItemCode, nEpsIndex, lTime, lDuration, data).start();
		}

        @Override
        public String getToken() throws RemoteException {
            Weibo weibo = Weibo.getInstance();
            String token = null;
            // Returns null when no access token has been set on the shared Weibo instance.
            if (weibo.getAccessToken() != null) {
                token = weibo.getAccessToken().getToken();
            }

            return token;
        }

        @Override
        public String getSecret() throws RemoteException {

            Weibo weibo = Weibo.getInstance();
            String secret = null;
            if (weibo.getAccessToken() != null) {
                secret = weibo.getAccessToken().getSecret();
            }

            return secret;
        }

        @Override
        public void setAccessToken(String token, String secret) throws RemoteException {
            Weibo weibo = Weibo.getInstance();
            AccessToken accessToken = new AccessToken(token, secret);
            // Replaces the token held by the process-wide Weibo instance, which getToken and
            // getSecret then read.
            weibo.setAccessToken(accessToken);
        }

        @Override
        public String getImageUrl(String itemCode) throws RemoteException {
            BCTI_Program program = EpgFactory.GetDetailPageEpgInterface().GetItemDetail(itemCode);
            if (program == null) {
                return null;
            }
            // The image server address from the context info is joined directly to the program's
            // relative image path.
            return ((EpgServer) EpgServer.GetEpgServer()).getContextInfo().getImagSvrAddr() + program.getSmallImage1();
        }

        @Override
        public List<String> getEpsIndexList(String itemCode) throws RemoteException {
            BCTI_Program program = EpgFactory.GetDetailPageEpgInterface().GetItemDetail(itemCode);
            List<String> epsIndexList = null;

            // Only multi-episode programs get a list, in clip order; otherwise the result is null.
            if (program != null && program.getEpisodenNume() > 1 && program.getVideoClipList() != null) {
               List<BCTI_VideoClip> videoClipList = program.getVideoClipList();
               epsIndexList = new ArrayList<String>();
               for (BCTI_VideoClip item : videoClipList) {
                   epsIndexList.add(String.valueOf(item.getEpisodeIndex()));
               }
            }

            return epsIndexList;
        }

        @Override
        public String getDetailStr(String itemCode) {
            // Returns null when the program is missing, or an empty string when it has no
            // director, actor or description.
            String detailStr = "";
            BCTI_Program program = EpgFactory.GetDetailPageEpgInterface().GetItemDetail(itemCode);

            if (program == null) {
                return null;
            }

            if (program.getDirector() != null) {
                detailStr += GlobalVar.g_Resources.getString(R.string.director) + program.getDirector() + "\n";
            }
            if (program.getActor() != null) {
                detailStr += GlobalVar.g_Resources.getString(R.string.actor) + program.getActor() + "\n";
            }
            if (program.getDesc() != null) {
                // A blank line separates the description only when a director or actor line comes
                // before it.
                if (detailStr.length() > 1) {
                    detailStr += "\n";
                }
                detailStr += GlobalVar.g_Resources.getString(R.string.description) + program.getDesc();
            }
            Log.v(TAG, "detailStr put");

            return detailStr;
        }

        @Override
        public boolean isDownloaded(String itemCode, int epsIndex) throws RemoteException {
            BCTI_Program program = EpgFactory.GetDetailPageEpgInterface().GetItemDetail(itemCode);

            boolean isDownloaded = false;

            if (mLocalPlaybackBinder == null || !mLocalPlaybackBinder.isReady() || program == null || program.getVideoClipList() == null || program.getVideoClipList().size() <= epsIndex || program.getVideoClipList().get(epsIndex) == null) {
                return false;
            }

            String videoCode = program.getVideoClipList().get(epsIndex).getVideoCode();

            Map<String, LocalPlaybackTask> localTaskMap = mLocalPlaybackBinder.queryTasks();
            // A task in any state counts as downloaded; isDownloadCompleted also checks the
            // status.
            isDownloaded = localTaskMap.containsKey(videoCode);

            return isDownloaded;
        }

        @Override
        public boolean isDownloadCompleted(String itemCode, int epsIndex) throws RemoteException {
            BCTI_Program program = EpgFactory.GetDetailPageEpgInterface().GetItemDetail(itemCode);

            boolean isCompleted = false;

            if (mLocalPlaybackBinder == null || !mLocalPlaybackBinder.isReady() || program == null || program.getVideoClipList() == null || program.getVideoClipList().size() <= epsIndex || program.getVideoClipList().get(epsIndex) == null) {
                return false;
            }

            String videoCode = program.getVideoClipList().get(epsIndex).getVideoCode();

            Map<String, LocalPlaybackTask> localTaskMap = mLocalPlaybackBinder.queryTasks();
            LocalPlaybackTask localTask = localTaskMap.get(videoCode);

            // status 0 means the download has finished
            return localTask != null && localTask.getStatus() == 0;
        }

        @Override
        public List<String> getNewsTitleList(String categoryCode, int page, int size) throws RemoteException {
            List<String> newsTitleList = null;

            final QueryParam qp = new QueryParam();
            qp.pageIndex = page;
            qp.pageSize = size;
            // Fetches one page of the category; the result is null when the query returns null,
            // and otherwise holds the names in page order.
            final List<BCTI_Item> aryItems = EpgServer.GetEpgServer().QueryCategoryItemList(categoryCode, qp, true);
            if (aryItems == null) {
                return null;
            }

            newsTitleList = new ArrayList<String>();
            for (BCTI_Item item : aryItems) {
                Log.i(TAG, "item.getName() = " + item.getName());
                newsTitleList.add(item.getName());
            }

            return newsTitleList;
        }

        @Override
        public void uploadAccessLog(final String data, final String videoCode, final long startCollectTime) throws RemoteException {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The saved log row is removed only after a successful upload, so failed
                    // uploads stay for uploadCrashAccessLog on a later start.
                    if (PlayDataService.this.uploadAccessLog(data, videoCode)) {
                        AccessLogDatabase db = AccessLogDatabase.getDatabase(getApplicationContext());
                        db.deleteLog(videoCode, String.valueOf(startCollectTime));
                    }
                }
            }).start();
        }

        /*
     * 向服务器查询密钥
     */
		@Override
		public byte[] getDrmKey(String keyUrl) throws RemoteException {
			// Returns null if either the key query or the decryption yields nothing.
			String keyData = ((EpgServer)EpgServer.GetEpgServer()).QueryDrmKey(keyUrl);
			if(keyData != null){
				Log.d(TAG, "keyData received");
				// The key text is decrypted with the player's DRM scheme name before it is
				// returned as raw bytes.
				byte[] keydata = CipherHelper.decryptDES(keyData, VPlayer.DRM_SCHEME_NAME);
				if(keydata != null){
					Log.d(TAG, "decryptDES done");
					return keydata;
				}
			}
			return null;
		}

    };

	/**
	 * Builds a watch history entry from the cancel position and stores it locally; the PlayData
	 * argument is not kept.
	 */
	private class Record extends Thread {

		private String m_strItemCode = null;
		private int m_nEpsIndex = 0;
		private long m_lTime = 0;
		private long m_lDuration = 0;

		public Record(String strItemCode, int nEpsIndex, long lTime, long lDuration, PlayData data) {

			m_strItemCode = strItemCode;
			m_nEpsIndex = nEpsIndex;
			m_lTime = lTime;
			m_lDuration = lDuration;
		}

		@Override
		public void run() {


            if (EpgServer.GetEpgServer() == null) {
                return;
            }
            // Details are queried fresh, without using the service's shared fields, since other
            // calls may change them meanwhile.
            BCTI_Item item = EpgServer.GetEpgServer().QueryItemDetail(m_strItemCode);
            if (item == null) {
                return;
            }

            BCTI_Program pgm = item.getProgram();
            if (pgm == null) {
                return;
            }
            List<BCTI_VideoClip> aryVc = pgm.getVideoClipList();
            String videoCode = "";

            BasePlayable playable = new BasePlayable();

            // Episode stays 0 for single programs or when epsIndex lies outside the clip list; the
            // video code then stays empty.
            playable.setEpisode(0);

            if (aryVc != null && aryVc.size() > 0 && m_nEpsIndex < aryVc.size()) {

                BCTI_VideoClip clip = aryVc.get(m_nEpsIndex);
                videoCode = clip.getVideoCode();

                if (pgm.getEpisodenNume() != 1) {
                    int index = aryVc.get(m_nEpsIndex).getEpisodeIndex();
                    playable.setEpisode(index);
                }
            }

            playable.setTitle(pgm.getName());
            playable.setEpisodeNum(pgm.getEpisodenNume());
            playable.setCurrentTime((int) m_lTime);
            // Single-episode programs, or a duration of zero or less, use the program length times
            // 1000; otherwise the reported duration is used.
            if ((pgm != null && pgm.getEpisodenNume() == 1) || m_lDuration <= 0) {
                playable.setDuration(pgm.getLength() * 1000);
            } else {
                playable.setDuration((int) m_lDuration);
            }

            playable.setItemCode(m_strItemCode);
            playable.setCode(videoCode);
            playable.setNumber(m_nEpsIndex);
            playable.setUrlData(pgm.getIcon());

            Log.v(TAG, "addPlayable to database!");
            Log.v(TAG, "m_lDuration = " + playable.getDuration());

            LocalStoreUtils.addPlayable(playable);

		}
	}

	/**
	 * Loads program details for normal mode, fills m_data for episode m_nEpsIndex, fetches its
	 * address and tells the observer.
	 */
	private void saveData(String itemCode)
    {	
        EpgFactory.GetPlayPageEpgInterface().GetItemDetail(itemCode, new EpgPlayPage.IEpgPlayPageObserver()
        {
    		@Override
    		public void didGetItemDetail(BCTI_Item item)
    		{
				m_item = item;
				
				if (m_item != null)
				{
					// New data starts from the item code stored by getDetail, not from the
					// callback's item.
					m_data = new PlayData(m_strItemCode);

	        		m_program = m_item.getProgram();

		        	if (m_program != null)
		        	{
		        		m_data.setName(m_program.getName());

		        		List<BCTI_VideoClip> videoList = m_program.getVideoClipList();
		        		if (videoList != null)
		        		{
		        			// In normal mode the episode count is the number of clips; a missing
		        			// list counts as 0.
		        			m_data.setEpsCount(videoList.size());
		        			if(videoList.size() > m_nEpsIndex)
		        			{
		        				BCTI_VideoClip video = videoList.get(m_nEpsIndex);
		        				if (video != null)
		        				{
		        					m_data.setClipCode(video.getVideoCode());
				        			m_data.setEpisodeIndex(video.getEpisodeIndex());
				        		}
		        			}
		        		}
		        		else
		        		{
		        			m_data.setEpsCount(0);
		        		}
		        		
		        		// An address is fetched only when the requested clip exists, and urlList
		        		// keeps null for other positions.
		        		if (videoList != null && videoList.size() > m_nEpsIndex)
		        			getPlayUrl(m_nEpsIndex, m_program.getCode(), videoList.get(m_nEpsIndex));
		        	}

		        	if (iPlayDataobserver != null)
		    		{
		        		try
		        		{
		        			if(m_program != null)
		        			{
		        				Debug.Msg(TAG, m_program.getCode() + " " + m_program.getName());
		        				iPlayDataobserver.didGetItemDetail(true, m_program.getCode(), m_program.getName());
			        			// Reports success even when no address was found; the address
			        			// passed on is then null.
			        			iPlayDataobserver.didGetPlayurl(urlList.get(m_nEpsIndex));			        	        			
		        			}
		        			else
		        			{
		        				Debug.Msg(TAG, "null");
		        				iPlayDataobserver.didGetItemDetail(false, null, null);
		        			}
		        		}
		        		catch (RemoteException e)
		    	        {
		    		    	Debug.Err(TAG, "RemoteException");
		    	        }
		    		}
				}			        			
    		}
        });
    }
	
    /**
     * Queries the play address of one clip, caches it under nIndex and reports statistics; a null
     * clip does nothing.
     */
    private void getPlayUrl(int nIndex, String strItemCode, BCTI_VideoClip vc)
    {   
    	if(vc != null)
    	{
    		// 判断是否开启DRM
        	boolean drm = GlobalVar.GetConfigBoolean("drm");

        	String tmpPName = "";
        	if(m_program != null)
        		tmpPName = m_program.getName();
        	// The event label joins the DRM flag, item code, video code and program name with
        	// underscores.
        	String tmpstr = drm + "_" + vc.getItemCode() + "_" + vc.getVideoCode() + "_" + tmpPName;
        	// 设置从鉴权->播放的比率
        	StatService.onEvent(this, "AuthPlay", tmpstr, 1);
        	String strPlayurl = ((EpgServer)EpgServer.GetEpgServer()).QueryPlayUrl(1, strItemCode, vc.getVideoCode(), 1, drm);

        	// A null address is cached too; getUrl treats it as missing and queries again.
        	if(urlList != null)
        		urlList.put(nIndex, strPlayurl);

        	// Success logs a start-play event with a timestamp; failure passes the server's last
        	// result code to the observer's didAuth.
        	if(strPlayurl != null){
        		String tmpstrtime = stringForTime(System.currentTimeMillis());
        		tmpstr = vc.getVideoCode() + "_" + tmpPName + "_" + tmpstrtime;
        		StatService.onEvent(this, "StartPlayProgram", tmpstr, 1);
        	}else if(iPlayDataobserver != null){
        		// Refused or unanswered: the player offers the order page (or its network/login dialog)
        		try {
        			iPlayDataobserver.didAuth(BctiServer.lastPlayResultCode, vc.getVideoCode(), strItemCode);
        		} catch (RemoteException e) {
        			Debug.Err(TAG, "RemoteException");
        		}
        	}
    	}
    }

	@Override
    public IBinder onBind(Intent intent)
	{
		Debug.Err(TAG, "binder");

        // Every client gets the same stub, so all clients share one set of play state.
        return binder;
    }

	@Override
    public void onCreate()
	{
		Debug.Err(TAG, "create");
		
		// Global settings are set up before anything else reads configuration values.
		GlobalVar.InitGlobalVar(this);
        super.onCreate();
        Intent intent = new Intent();
        intent.addCategory(getPackageName());
        intent.setAction("com.lanvezo.common.LocalPlayback.LocalPlaybackService");
        // Binding through the application context matches the unbind in onDestroy, which must use
        // the same context.
        getApplicationContext().bindService(intent, conn, BIND_AUTO_CREATE);

        // Logs left from earlier runs, such as after a crash, are retried at each service start.
        uploadCrashAccessLog();
	}

	@Override
    public void onDestroy()
	{
		Debug.Err(TAG, "Destroy");

        super.onDestroy();
        
		if(urlList != null)
		{
			urlList.clear();
			urlList = null;
		}
		
		m_item = null;
		m_program = null;
		iPlayDataobserver = null;

		// The bind from onCreate is released; mLocalPlaybackBinder keeps its last value.
		getApplicationContext().unbindService(conn);
	}

    /**
     * Formats a time as 14 digits, year down to seconds, for file names and event labels.
     */
    private static String stringForTime(long timeMillis) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA); //小写的mm表示的是分钟
        Date date = new Date(timeMillis);

        return sdf.format(date);
    }

    /**
     * Writes the first size bytes, replacing any existing file; an IOException is printed and
     * ignored, so the caller continues.
     */
    private void writeToFile(File outputFile, byte[] data, int size) {

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(outputFile);
            out.write(data, 0, size);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads saved logs on the calling thread, then uploads them one by one on a new thread.
     */
    private void uploadCrashAccessLog() {
        final AccessLogDatabase db = AccessLogDatabase.getDatabase(getApplicationContext());
        final List<AccessLog> accessLogs = db.queryLogList();

        if (accessLogs == null || accessLogs.size() <= 0) {
            return;
        }

        new Thread(new Runnable(){
            @Override
            public void run() {
                for (AccessLog log : accessLogs) {
                    // Each log is deleted only after a successful upload, so failed ones remain
                    // for the next start.
                    if (uploadAccessLog(log.toString(), log.getVideoCode(), log.getStartCollectTime())) {
                        db.deleteLog(log.getVideoCode(), String.valueOf(log.getStartCollectTime()));
                    }
                }
                accessLogs.clear();
            }
        }).start();
    }

    private boolean uploadAccessLog(String validBI, String videoCode) {
        return uploadAccessLog(validBI, videoCode, -1);
    }

    /**
     * Allows null, or a single name without separators that is not "." or ".."; the video code is
     * used as a folder name and inside a file name.
     */
    private static boolean isPlainFileName(String name) {
        return name == null || (!".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0);
    }

    /**
     * Writes the log text to a file, zips it, uploads the zip and then removes the folder; the
     * result is the upload outcome.
     */
    private boolean uploadAccessLog(String validBI, String videoCode, long startCollectTime) {
        if (!isPlainFileName(videoCode)) {
            Log.w(TAG, "invalid video code for access log");
            return false;
        }

        File logFolder = ExternalStorageHelper.getBICacheStorageDir(getApplicationContext(), videoCode);
        // Name pattern is time_deviceId_videoCode_1.0.txt, using the collect time when it is
        // positive and the current time otherwise.
        String filename = stringForTime(startCollectTime <= 0 ?System.currentTimeMillis():startCollectTime) + "_" + BctiHelper.obtainDeviceId(getApplicationContext()) + "_" + videoCode + "_" + "1.0" + ".txt";

        File logFile = new File(logFolder, filename);

        // The text is encoded with the platform default charset.
        byte[] txtBytes = validBI.getBytes();

        writeToFile(logFile, txtBytes, txtBytes.length);

        // The zip goes in the same folder, so deleting the folder removes both files.
        File zipFile = new File(logFolder, stringForTime(System.currentTimeMillis()) + ".zip");

        try {
            ZipUtil.zipFiles(logFile, zipFile);
        } catch (IOException e) {
            e.printStackTrace();
            ExternalStorageHelper.deleteDir(logFolder);
            return false;
        }

        // The server client is chosen from the configured service version, turned into a string.
        String serviceVersion = String.valueOf(GlobalVar.GetConfigFloat("service_version"));
        IBctiServer server = BctiFactory.createBctiServer(serviceVersion);
        boolean result = server.reqBINetworkStatus(zipFile.getPath());

        Log.i(TAG, "upload log result[" + result + "]");

        // The folder is removed whether or not the upload succeeded; the database row is what
        // keeps a failed log for retry.
        ExternalStorageHelper.deleteDir(logFolder);

        return result;
    }
}
