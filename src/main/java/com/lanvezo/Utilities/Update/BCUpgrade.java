/*
 * Checks an update server for a newer app version, then downloads and verifies the package.
 * checkNewVersion sends the app id, terminal kind and current version as a query. It takes the
 * version, nonce, URLs and checksum from the tagged reply and keeps them, with the session cookie,
 * in fields. DownloadNewVersion reads those fields to fetch the package into the upgrade cache
 * directory and reports progress to an observer. CheckMD5 compares a file's digest with a
 * checksum. A check has to run first, since the download URL and file name come from it.
 */
package com.lanvezo.Utilities.Update;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BCUpgrade
{
	public static String BCUpgrade_Server = "update.example";
	/**
	 * When the configured server contains this address, the nonce is read from a nounce tag
	 * instead of a nonce tag.
	 */
	public static String BCUpgrade_Server_Test = "203.0.113.10";
	
	/**
	 * Sent as the app_id query parameter to choose which package the server reports.
	 */
	public static int BCUpgrade_AppID_CTV				= 1;
	public static int BCUpgrade_AppID_so_bcti			= 2;
	public static int BCUpgrade_AppID_so_VLC_armv7_neon	= 3;
	public static int BCUpgrade_AppID_so_VLC_armv7_vfpv3= 4;
	public static int BCUpgrade_AppID_so_VLC_armv7_vfp	= 5;
	public static int BCUpgrade_AppID_so_VLC_armv6_vfp	= 6;
	public static int BCUpgrade_AppID_so_VLC_armv6		= 7;
	public static int BCUpgrade_AppID_so_VLC_armv5te_vfp= 8;
	public static int BCUpgrade_AppID_so_VLC_armv5te	= 9;
	public static int BCUpgrade_AppID_so_VLC2_armv7_neon= 10;
	/**
	 * shouldCheckNewVersion returning false skips the check; otherwise willCheckNewVersion fires
	 * before the request and didCheckNewVersion after it.
	 */
	public static interface IBCUpgradeCheckObserver {
		public boolean shouldCheckNewVersion();
		public void willCheckNewVersion();
		public void didCheckNewVersion(boolean blNewVersion,int nVersion,String strUrl,String strname);
	}
	/**
	 * shouldDownloadNewVersion can cancel the download, atDownloadNewVersion gets running byte
	 * counts, and didDownloadNewVersion gets the local path on success or a reason on failure.
	 */
	public static interface IBCUpgradeDownloadObserver {
		public boolean shouldDownloadNewVersion();
		public void willDownloadNewVersion();
		public void atDownloadNewVersion(int nDownloadedSize,int nTotalBytes);
		public void didDownloadNewVersion(boolean didSuccessed,String reason);
	}	
	IBCUpgradeDownloadObserver m_observerDownload = null;
	
	private String m_strUpdateSvr = BCUpgrade_Server;
	private int m_nAppID = BCUpgrade_AppID_CTV;
	private int m_nCurVersion;
	private int m_nTerminalKind = 0;
	private String m_strCurVerName = "";
	
	private int m_nNewVersion;
	private String m_strUpdateLib = "";
	private String m_strNewPackageCDNUrl = "";
	private String m_strNewName = "";
	private String m_strNewPackageUrl = "";
	private String m_strChecksum = "";
	private String m_strNounce = null;
	
	private String m_strSession = "";
	
	/**
	 * A null server keeps the default host; each other argument is stored as given and sent in the
	 * check query.
	 */
	public BCUpgrade(String strUpdateSvr, int nAppID, int nCurVersion, String strCurVerName, int nTerminalKind, String strUpdateLib){
		
		if(strUpdateSvr !=null) 
		    m_strUpdateSvr = strUpdateSvr;
		m_nAppID = nAppID;
		m_nCurVersion = nCurVersion	;
		m_strCurVerName = strCurVerName;
		m_nTerminalKind = nTerminalKind;
		m_strUpdateLib = strUpdateLib;
	}
	public boolean CheckNewVersion(){
		return checkNewVersion();
	}

	/**
	 * The URL and name passed to didCheckNewVersion are empty strings; the getters return the
	 * parsed values.
	 */
	public void CheckNewVersion(IBCUpgradeCheckObserver observer){
		if(observer == null )
			return;
		if(!observer.shouldCheckNewVersion())
			return;
		observer.willCheckNewVersion();
			
		boolean blNewVersion = checkNewVersion();
		observer.didCheckNewVersion(blNewVersion, m_nNewVersion, "", "");
	}
	private boolean checkNewVersion(){
		boolean blNewVersion = false;
		HttpURLConnection urlConn = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader buffer = null;
		// Example: app 1, type 0, version 5, name 1.0 and an empty require give
		// update.do?app_id=1&type=0&version_code=5&version_number=1.0&require= on the configured
		// host.
		String strUrl = "http://"+m_strUpdateSvr+"/software/update.do?app_id="+m_nAppID+"&type="+m_nTerminalKind+"&version_code="+m_nCurVersion+"&version_number="+m_strCurVerName+"&require="+m_strUpdateLib;
		Debug.Err("BCUpgrade","CheckUrl: "+strUrl);
		try {
			URL url = new URL(strUrl);
			urlConn = (HttpURLConnection)url.openConnection();
			urlConn.setConnectTimeout(3 * 1000);
			urlConn.setReadTimeout(3 * 1000);
			// Reading a header makes the connection send the request. The cookie, which may be
			// null, is kept for the download's Cookie header.
			m_strSession = urlConn.getHeaderField("Set-Cookie");
			is = urlConn.getInputStream();
			isr  = new  InputStreamReader (is);
			buffer = new BufferedReader(isr);
			String strLine = "";
			String strData = "";
			// Lines are joined without separators; reading stops at the end of the stream or at a
			// line equal to <info></info>.
			while((strLine = buffer.readLine())!=null){
				if(strLine == null)								break;
				if((strLine != null)&&(strLine  !="")){
					if(strLine.compareTo("<info></info>") ==  0)
						break;
					strData += strLine;
				}
				else
					break;
			}
			// Each value is the text between an opening and a closing tag, and the added offset is
			// the length of the opening tag. "<version_code>" is 14 characters, so
			// "<version_code>42</version_code>" yields 42. A missing tag or a non-numeric version
			// throws, and the method returns false.
			m_nNewVersion = Integer.valueOf(strData.substring(strData.indexOf("<version_code>")+14, strData.indexOf("</version_code>")));
			
			if(this.m_strUpdateSvr.contains(BCUpgrade_Server_Test))
				m_strNounce = strData.substring(strData.indexOf("<nounce>")+8, strData.indexOf("</nounce>"));
			else
				m_strNounce = strData.substring(strData.indexOf("<nonce>")+7, strData.indexOf("</nonce>"));
			m_strNewPackageUrl = strData.substring(strData.indexOf("<url>") + 5, strData.indexOf("</url>"));			
			m_strNewPackageCDNUrl = strData.substring(strData.indexOf("<cdnUrl>") + 8, strData.indexOf("</cdnUrl>"));
			m_strChecksum = String.valueOf(strData.substring(strData.indexOf("<checksum>")+10, strData.indexOf("</checksum>")));
		}
		catch (Exception e) {e.printStackTrace(); return false;}
		finally {
			if(buffer!=null){
				try {
					buffer.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			if(isr!=null){
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			if(urlConn!=null) urlConn.disconnect();			
		}	
		
		// Reached only after a successful parse. The plain package URL always gets the nonce query
		// here, while the CDN URL gets it below only when a newer version is found.
		m_strNewPackageUrl += "?nounce=" + m_strNounce;
		
		// Example: current version 5 and reply 6 return true. A reply of 5 or lower returns false
		// and leaves the CDN URL without a nonce.
		if((this.m_nNewVersion > this.m_nCurVersion)&&(this.m_strNewPackageCDNUrl != null)    &&(this.m_strNounce != null) ){
			m_strNewPackageCDNUrl += "?nounce=" + m_strNounce;
			blNewVersion = true;
		}
		return  blNewVersion;
	}

	public String GetNewPackageCDNUrl(){
		return this.m_strNewPackageCDNUrl;
	}

	public String GetNewPackageUrl(){
		return this.m_strNewPackageUrl;
	}
	
	public String GetChecksum(){
		return this.m_strChecksum;
	}
	public String GetNewPackageName(){
		return this.m_strNewName;
	}
	public int GetNewVersion(){
		return this.m_nNewVersion;
	}
	
	public String GetSession(){
		return this.m_strSession;
	}

	/**
	 * True only when the file's MD5, as 32 lowercase hex characters, equals checksum exactly, so
	 * case matters; a null or unreadable file gives false.
	 */
	public boolean CheckMD5(File newFile,String checksum )
	{
		InputStream fis = null;
		byte[] AppFile=null;
		if(newFile != null){
			try
			{
				fis= new FileInputStream(newFile);
				if(fis != null){	
					int available = fis.available();
					AppFile = new byte[available];
					fis.read(AppFile);					
				}
			}
			catch (FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e1){
				e1.printStackTrace();
			}finally{
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (AppFile == null)
			return false;
		
		try {
			char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8','9', 'a', 'b', 'c', 'd', 'e', 'f' };

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(AppFile);
			byte[] tmp = md5.digest();
			char[] str = new char[32];

			int k = 0;
			// Each of the 16 digest bytes becomes two hex digits, high nibble first, so the byte
			// 0xA5 gives "a" then "5". The 0xf mask drops the sign bits that >>> keeps after the
			// byte is widened to int.
			for (int i = 0; i < 16; i++) {
				byte byte0 = tmp[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			String s = new String(str);
			if( s.compareTo(checksum) == 0)
				return true;
			else
				return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A null observer, or false from shouldDownloadNewVersion, returns without downloading.
	 * Downloader.run is called directly, so the whole download and all of its callbacks run on the
	 * calling thread before this method returns.
	 */
	public void DownloadNewVersion(IBCUpgradeDownloadObserver observer)
	{
		if(observer == null )
			return;
		
		m_observerDownload = observer;
		if(!m_observerDownload.shouldDownloadNewVersion())
			return;
		m_observerDownload.willDownloadNewVersion();
		(new Downloader()).run();
	}
	private class Downloader extends Thread{
		public void run()
		{
			String strUrl = GetNewPackageCDNUrl();
			// The target is update_v<new version>.apk in the upgrade cache directory, for example
			// update_v6.apk; any existing copy is deleted first.
			String strLocalFn = GlobalVar.GetUpgradeCacheDir() + "/update_v"+GetNewVersion()+".apk";
			File f = new File(strLocalFn);
			if(f.exists())
				f.delete();
			for(;;)
			{
				boolean isRetry = false;
				boolean didDownload = false;
				URL url;
				// Counts failed attempts in the inner loop. The first three attempts use the CDN
				// URL, the third failure switches to the plain package URL for three more
				// attempts, and the sixth failure stops.
				int timesOfRetry = 0;
				HttpURLConnection httpConnection=null;
				InputStream input = null;
				FileOutputStream oSavedFile = null;
				try
				{
					int nBufferSize = 1024*15;
					byte[] abBuffer = new byte[nBufferSize];

					isRetry = true;
					while(isRetry){
						// The start offset stays 0, so each attempt asks for the whole file, and
						// reopening the output stream discards any partial data.
						int nStartPos = 0;
						int nDownloadedSize = 0;
						try{	
							url= new URL(strUrl);			
				            httpConnection = (HttpURLConnection) url.openConnection();
				            // Sends only the first name=value pair of the Set-Cookie value saved
				            // during the check.
				            if (GetSession() != null) httpConnection.setRequestProperty("Cookie", GetSession().split(";")[0]);
							oSavedFile = new FileOutputStream(strLocalFn);
							String sProperty = "bytes="+nStartPos+"-";
							httpConnection.setRequestProperty("RANGE", sProperty);
							input = httpConnection.getInputStream();
							int nRead = 0;
							// The length is -1 when the server does not send it, and that value is
							// passed as the total in the progress callbacks.
							int fileSize = httpConnection.getContentLength();
							while ((nRead = input.read(abBuffer, 0, nBufferSize)) > 0)		
							{			
								oSavedFile.write(abBuffer, 0, nRead);
								nDownloadedSize = nDownloadedSize + nRead;
								m_observerDownload.atDownloadNewVersion(nDownloadedSize, fileSize);
							}
							input.close();
							input = null;
							oSavedFile.close();
							oSavedFile = null;
							httpConnection.disconnect();	
							httpConnection = null;
							didDownload = true;
							isRetry = false;
							break;
						}
						catch (IOException e)
						{
							if(input!=null) {
								try
								{
									input.close();
								}
								catch (IOException e1)
								{e1.printStackTrace();}
								input = null;
							}	
							if(oSavedFile!=null) 
							{
								try
								{
									oSavedFile.close();
								}
								catch (IOException e1)
								{e1.printStackTrace();}
								oSavedFile = null;
							}

							
							if(httpConnection!=null){
					  			httpConnection.disconnect();	
					  			httpConnection = null;
				  			}
							timesOfRetry++;
							if(timesOfRetry >= 3 && timesOfRetry<6){
								strUrl = GetNewPackageUrl();
							}
							if(timesOfRetry >= 6){
								isRetry = false;
								break;
							}
						}
						finally
						{
				  			if(httpConnection!=null){
				  				httpConnection.disconnect();
				  			}											
						}
					}
				}
				catch (Exception e)
				{
					//其它未知错误
					m_observerDownload.didDownloadNewVersion(false, e.getMessage());
					isRetry = false;
				}
			
				// The outer loop runs only once, because every path out of the inner loop leaves
				// isRetry false, so the result is reported and the loop exits.
				if(!isRetry)
				{
					if(didDownload)
						m_observerDownload.didDownloadNewVersion(true,strLocalFn);
					else
						m_observerDownload.didDownloadNewVersion(false, "False downloaded");
					break;
				}
			}
			m_observerDownload = null;
		}
	}

}
