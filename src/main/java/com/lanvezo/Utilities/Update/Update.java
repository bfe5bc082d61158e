/*
 * Runs app-upgrade checks, app downloads and native VLC library downloads as TimerTasks on one
 * java.util.Timer background thread, which runs queued tasks one after another. Every state change
 * goes to the caller's Handler as a Message whose what is one of the int code fields. Start
 * schedules the version check, which creates m_upgradeApp. UpgradeNewVersion reuses that object
 * and the timer Start made, so it comes after Start. CheckLib shares the same timer when it
 * exists, and the library task keeps its downloader in m_vlcdownloader and its outcome in
 * downloadLib.
 */
package com.lanvezo.Utilities.Update;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.comm.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Update{
	
	
	/**
	 * Message codes are instance fields, so the handler must compare msg.what against this
	 * object's values; MSG_BCUPGRADE_CHECKING carries status text in obj.
	 */
	public int MSG_BCUPGRADE_CHECKING = 0;
	public int MSG_BCUPGRADE_NOTFOUNDNEWVERSION =1;
	public int MSG_BCUPGRADE_FOUNDNEWVERSION =2;
	public int MSG_BCUPGRADE_SETPROGRESS=3;
	public int MSG_BCUPLIB_SETPROGRESS=4;
	public int MSG_BCUPLIB_ERROR=5;	
	public int MSG_BCUPGRADE_ERROR=6;	
	public int MSG_DOWNLOADLIB_SUC=7;
	public int MSG_INSTALL_READAY = 8;

 	private  static final String TAG = "Update";	 
 	private  int version;
 	private  int device;
 	private  String updateServerAddr; 	 	
	public  BCUpgrade m_upgradeApp = null;
	
	/**
	 * For a library name "vlcjni" these give "libvlcjni.so" and "MD5vlcjni.txt" in the lib
	 * directory.
	 */
	public static final String LIB_FILENAME_FORMAT = "lib%s.so";
	public static final String MD5_FILENAME_FORMAT = "MD5%s.txt";
	public VLCDownloader m_vlcdownloader=null;
	private Handler m_handler = null;	
	Timer timer;
	/**
	 * The update server address is read from config once here and passed to every BCUpgrade this
	 * object creates.
	 */
	public Update(Handler handler, int ver, int device){
		m_handler = handler;
		version = ver;
		this.device=device;
		updateServerAddr = GlobalVar.GetConfig("update_server");
	}
	
	/**
	 * Each call makes a new Timer, so the check runs on a background thread rather than the
	 * caller's.
	 */
	public void Start(){
		 timer = new Timer();
		 timer.schedule(new CheckAppUpgrade(),0);			
	}
	
		
    /**
     * Reusing an existing timer queues the library check behind any upgrade task already scheduled
     * on that thread.
     */
    public void CheckLib(){
       if(timer==null){ 	    
           timer = new Timer();
       }    	
       timer.schedule(new CheckLib(),0);
    }
	
	private class CheckAppUpgrade extends TimerTask
	{
		public void run()
		{
			// Built once and kept, so a later UpgradeNewVersion downloads through the same object
			// that found the version.
			if (m_upgradeApp == null)
			{
				// Maps device to a terminal kind, e.g. device 2 gives 6; device 4 asks GlobalVar,
				// and any other value leaves 0.
				int nTerminalKind = 0;
				if (device == 1){
					nTerminalKind = 20;
				}
				else if (device == 2){
					nTerminalKind = 6;
				}
				else if (device == 3){
					nTerminalKind = 3;
					}
				else if (device == 4){
					nTerminalKind = GlobalVar.GetTerminalKind();
				}				
				m_upgradeApp = new BCUpgrade(
						updateServerAddr,
						BCUpgrade.BCUpgrade_AppID_CTV,
						version,
						GlobalVar.g_strAppVerName,
						nTerminalKind,
						"no");				
			}

			// Only found or not found reaches the handler; the new version code, name and licence
			// text are not passed on.
			m_upgradeApp.CheckNewVersion(new BCUpgrade.IBCUpgradeCheckObserver()
			{

						@Override
						public boolean shouldCheckNewVersion()
						{

							return true;
						}


						@Override
						public void willCheckNewVersion() 
						{
						}

						@Override
						public void didCheckNewVersion(boolean bFoundNewVersion,
								int nNewVersionCode, String strNewVersionName,
								String strNewVersionLisence) 
						{
							Message msg = new Message();
							if (bFoundNewVersion) {
								msg.what = MSG_BCUPGRADE_FOUNDNEWVERSION;							
							} else {
								msg.what = MSG_BCUPGRADE_NOTFOUNDNEWVERSION;	
							}
							if (m_handler != null) {
								m_handler.sendMessage(msg);
							}
						}
					});
		}
	}
	
	/**
	 * Starts true and is set false only by a failed download or checksum, then read once
	 * DownloadNewLib returns.
	 */
	boolean downloadLib = true;
	private class CheckLib extends TimerTask {
		
		/**
		 * Set in shouldDownloadNewLib and read by the later callbacks for session, URLs and
		 * checksum.
		 */
		BCUpgrade m_upgradeLib=null;

		@Override
		public void run() {
			showState(GlobalVar.g_Resources.getString(R.string.checkLib));
			
			if (m_vlcdownloader ==null){
				m_vlcdownloader = new VLCDownloader();				
			}
			m_vlcdownloader.DownloadNewLib(new VLCDownloader.IBCUplibDownloadObserver(){
				@Override
				public boolean shouldDownloadNewLib() {
					// Returns false when config disallows lib downloads; otherwise true if the lib
					// is absent and its name is known, or if the server has a newer version, e.g.
					// lib present but server newer gives true.
					int libupdate = 0;
					if(!GlobalVar.shouldDownloadLib()){
						libupdate = 0;
					}else{
						String libname = VLCDownloader.retrieveLibName();
						if (VLCDownloader.isVlcAvailable()) {
						    // lib already downloaded, no download needed
						    libupdate = 0;
						} else {
							if (libname != null) {
								// need download
								libupdate = 1;
							}
						}		
						// Defaults to the neon package and switches by the library name that
						// VLCDownloader reports.
						int PackageId = BCUpgrade.BCUpgrade_AppID_so_VLC_armv7_neon;	
						if(libname.compareTo("vlc_memory_neon_jni")==0){
							PackageId = BCUpgrade.BCUpgrade_AppID_so_VLC_armv7_neon;
						}else if(libname.compareTo("vlc_memory_armv7vfpv3_jni")==0){
							PackageId = BCUpgrade.BCUpgrade_AppID_so_VLC_armv7_vfpv3;
						}else if(libname.compareTo("vlc_memory_armv7vfp_jni")==0){
							PackageId = BCUpgrade.BCUpgrade_AppID_so_VLC_armv7_vfp;	
						}else if(libname.compareTo("vlc_memory_armv6vfp_jni")==0){
							PackageId = BCUpgrade.BCUpgrade_AppID_so_VLC_armv6_vfp;
						}else if(libname.compareTo("vlc_memory_armv6_jni")==0){
							PackageId = BCUpgrade.BCUpgrade_AppID_so_VLC_armv6;
						}else if(libname.compareTo("vlcjni")==0){
							PackageId = BCUpgrade.BCUpgrade_AppID_so_VLC2_armv7_neon;
						}
						
						// Version code and number come from config; "no" is passed when
						// vlclib_update_optional is true, "yes" otherwise.
						int vercode=GlobalVar.GetConfigInt("vlclib_version_code");
						String verStr=String.valueOf(GlobalVar.GetConfigFloat("vlclib_version_number"));
						String update_optional = "yes";
						if(GlobalVar.GetConfigBoolean("vlclib_update_optional"))
							update_optional = "no";
						m_upgradeLib=new BCUpgrade(updateServerAddr,PackageId,vercode,verStr,4,update_optional);
						// a newer lib on the server also triggers a download
							if (m_upgradeLib.CheckNewVersion())
						    libupdate = 1;
					}
						
					if(libupdate == 1) {
						return true;
					} else {
					    return false;
					}
				}
				
				@Override
				public String willDownloadNewLib() {
					showState(GlobalVar.g_Resources
							.getString(R.string.downloadLib));
					// The downloader gets the lib upgrade's session before the CDN URL is returned
					// for the download.
					m_vlcdownloader.SetSession(m_upgradeLib.GetSession());
					
					return m_upgradeLib.GetNewPackageCDNUrl();
				}
				
				@Override
				public String getDownloadUrl() {
					
					return m_upgradeLib.GetNewPackageUrl();		
				}

				@Override
				public void atDownloadNewLib(int total, int current) {
					
					// Multiplying as long keeps current*100 from overflowing int on large files;
					// e.g. 512000 of 2048000 gives 25, and total 0 gives 0.
					setUplibProg(total > 0 ? (int) ((long) current * 100 / total) : 0);	
					
					// Sizes are shown in whole KiB, truncated, e.g. 1536000 bytes shows as 1500k.
					showState(GlobalVar.g_Resources
							.getString(R.string.downloaded) + current/1024 + "k/"+ total/1024 + "k");
				}

				@Override
				public void didDownloadNewLib(boolean successed, String libName) {

					// On success the file in the lib directory is checked against the server's MD5
					// before it counts.
					if (successed) {
						File dir = GlobalVar.GetLibDir();
						String fileName = String.format(LIB_FILENAME_FORMAT,libName);
						File lib = new File(dir, fileName);
						Log.i("qqq",lib.getAbsolutePath());
						String checksum = m_upgradeLib.GetChecksum();
						if (m_upgradeLib.CheckMD5(lib, checksum)) {
							// store the verified checksum next to the library
							String md5FileName = String.format(MD5_FILENAME_FORMAT,libName);
							File md5File = new File(dir, md5FileName);
							FileWriter writer = null;
							try {
								writer = new FileWriter(md5File);
								writer.write(m_upgradeLib.GetChecksum());
							} catch (IOException e) {
								e.printStackTrace();
							} finally{
								if(writer != null){
									try {
										writer.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							
							downloadLib = true;
							showState(GlobalVar.g_Resources.getString(R.string.downloadComplete));
						} else {
							Log.e(TAG, "mds doesn't match");
							// Clearing the flag stops the success message sent after
							// DownloadNewLib returns.
							downloadLib = false;
							showState(GlobalVar.g_Resources.getString(R.string.downloadLibFailed));
							Message msg = new Message();
							msg.what = MSG_BCUPLIB_ERROR;
							m_handler.sendMessage(msg);
						}
					} else {
						Log.e(TAG, "download failed");
						downloadLib = false;
						showState(GlobalVar.g_Resources.getString(R.string.downloadLibFailed));
						
						Message msg = new Message();
						msg.what = MSG_BCUPLIB_ERROR;
						m_handler.sendMessage(msg);
					}

				}

			});
			
			// Sends MSG_DOWNLOADLIB_SUC when no failure was recorded, which includes the case
			// where no download was needed.
			if(timer!=null){
				if (downloadLib) {
					
					Message msg = new Message();
					msg.what = MSG_DOWNLOADLIB_SUC;
					m_handler.sendMessage(msg);
				}
			}
			
		}
		
	}
			
	
	
	/**
	 * Status text travels in obj under MSG_BCUPGRADE_CHECKING; Message.obtain reuses pooled
	 * messages.
	 */
	private void showState(String strState){
		
		Message msg = Message.obtain();
		msg.what = MSG_BCUPGRADE_CHECKING;
		msg.obj = strState;
		m_handler.sendMessage(msg);				
	}
	/**
	 * The percentage is boxed into obj under the library progress code.
	 */
	private void setUplibProg(int counter){
		
		Message msg = Message.obtain();
		msg.what = MSG_BCUPLIB_SETPROGRESS;
		msg.obj = counter;
		m_handler.sendMessage(msg);				
	}
	
	/**
	 * Uses the timer from Start and the m_upgradeApp its check created.
	 */
	public void UpgradeNewVersion(){  	

		timer.schedule(new UpgradeNewVersion(), 0);
     }

	private class UpgradeNewVersion extends TimerTask
	{
		public void run()
		{

			m_upgradeApp.DownloadNewVersion(new BCUpgrade.IBCUpgradeDownloadObserver() 
			{
		
				@Override
				public boolean shouldDownloadNewVersion() 
				{
					return true;
				}

				@Override
				public void willDownloadNewVersion() {
					showState(GlobalVar.g_Resources
							.getString(R.string.downloadNewVersion));
				}

				@Override
				public void atDownloadNewVersion(int nCurSize,
						int nTotalSize) {
					
					setUpgradeProg(nTotalSize > 0 ? (int) ((long) nCurSize * 100 / nTotalSize) : 0);
					
					showState(GlobalVar.g_Resources
							.getString(R.string.downloaded) + nCurSize/1024 + "k/"+ nTotalSize/1024 + "k");
				}

				@Override
				public void didDownloadNewVersion(boolean bDownloadSuccessed,
						String strFileFullPath) {
					// A finished download is only offered for install after its MD5 matches; the
					// ready message carries the file path in obj.
					if (bDownloadSuccessed) 
					{
						showState(GlobalVar.g_Resources.getString(R.string.installNewVersion));
						File fIns = new File(strFileFullPath);
						String checksum = m_upgradeApp.GetChecksum();
						if (m_upgradeApp.CheckMD5(fIns, checksum)) 
						{
							Message msg = new Message();
							msg.what = MSG_INSTALL_READAY;
							msg.obj = strFileFullPath;
							m_handler.sendMessage(msg);	
						} 
						else 
						{
							Log.e(TAG, "download file error (md5 doesn't match) ["+ strFileFullPath + "]");
							Message msg = new Message();
							msg.what = MSG_BCUPGRADE_ERROR;
							m_handler.sendMessage(msg);		
						}
					} else {
						Log.e(TAG, "download file error [" + strFileFullPath + "]");
						Message msg = new Message();
						msg.what = MSG_BCUPGRADE_ERROR;
						m_handler.sendMessage(msg);
					}

				}
			});
		}
	}
	
	/**
	 * App download progress uses its own code so the handler can tell it from library progress.
	 */
	private void setUpgradeProg(int counter){
		
		Message msg = Message.obtain();
		msg.what = MSG_BCUPGRADE_SETPROGRESS;
		msg.obj = counter;
		m_handler.sendMessage(msg);		
	}	
}
