/*
 * Picks the VLC native library build that matches the CPU features in GlobalVar, checks whether a
 * local copy matches an MD5 hex string stored beside it, and downloads a new copy over HTTP.
 * DownloadNewLib stores the observer in a static field, asks it whether to proceed and for a URL,
 * then calls downloadLib, which streams the response through saveFile into a private app file. If
 * that fails, it retries once with the observer's second URL. The session cookie and the observer
 * are static, so they are shared by every instance, and saveFile reports progress through that
 * observer.
 */
package com.lanvezo.Utilities.Update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;

public class VLCDownloader {
    public static final String TAG = "VLCDownloader";

    public static final String VLC_LIB_PATH = "/data/data/com.lanvezo.IPTVClient.UI/";
    public static final String LIB_FILENAME_FORMAT = "lib%s.so";
    public static final String ARMV6_LIB = "vlc_memory_armv6_jni";
    public static final String ARMV6VFP_LIB = "vlc_memory_armv6vfp_jni";
    public static final String ARMV7VFP_LIB = "vlc_memory_armv7vfp_jni";
    public static final String ARMV7VFPV3_LIB = "vlc_memory_armv7vfpv3_jni";
    public static final String NEON_LIB = "vlc_memory_neon_jni";
	public static final String VLC2_NEON_LIB = "vlcjni";
    
    public static final String MD5_FILENAME_FORMAT = "MD5%s.txt";



    /**
     * Set by SetSession and sent as a Cookie header on each download; only the text before the
     * first ';' is used.
     */
    private static String m_strSession = null;

	// raise the download event after download every 512 bytes 
	public interface IBCUplibDownloadObserver {
		/**
		 * DownloadNewLib calls these in this order: shouldDownloadNewLib as a gate,
		 * willDownloadNewLib for the first URL, atDownloadNewLib after each chunk,
		 * didDownloadNewLib with the result, and getDownloadUrl for a second URL after a failed
		 * first attempt.
		 */
		boolean shouldDownloadNewLib();
		public String willDownloadNewLib();
		public void atDownloadNewLib(int maxSize, int currentSize);
		public void didDownloadNewLib(boolean success, String strLibName);
		public String getDownloadUrl();
	};
	/**
	 * Must be set before saveFile runs, because saveFile calls it after every chunk and again when
	 * it finishes.
	 */
	static IBCUplibDownloadObserver m_observerDownload = null;
    /**
     * This instance method writes a static field, so the session applies to downloads started from
     * any instance.
     */
    public void SetSession(String strSession)
    {
        m_strSession = strSession;
    }

    /**
     * True only when the library chosen for this CPU exists and its contents match its stored MD5
     * text.
     */
    public static boolean isVlcAvailable() {
        String libName = retrieveLibName();        
        return isLibAvailable(libName);
    }
	public static boolean FoundNewVersion() {
		return false;
	}
    
    /**
     * Only the first matching flag counts. For example, VFP without VFPv3 or NEON gives the ARMv6
     * VFP build on ARMv6 and the ARMv7 VFP build on any other ARM version. VLC2_NEON_LIB is never
     * returned here.
     */
    public static String retrieveLibName() {
        // neon > vfpv3 > vfp > armv6
        String libName;
        if (GlobalVar.g_bPI_neon) {
            libName = NEON_LIB;
        } else if (GlobalVar.g_bPI_vfpv3) {
            libName = ARMV7VFPV3_LIB;
        } else if (GlobalVar.g_bPI_vfp) {
            if (GlobalVar.g_ArmVersion == GlobalVar.ARM_Version.ARMv6) {
                libName = ARMV6VFP_LIB;
            }
            else {
                libName = ARMV7VFP_LIB;
            }
        } else {
            libName = ARMV6_LIB;
        }
        return libName;
    }
    
    /**
     * Reads lib<name>.so from GetLibDir, hashes it with MD5 into lowercase hex and compares that
     * with the whole contents of MD5<name>.txt in the same directory. It returns false when either
     * file is missing, a read fails, MD5 is unavailable or the strings differ.
     */
    public static boolean isLibAvailable(String libName) {
        File dir = GlobalVar.GetLibDir();
        String fileName = String.format(LIB_FILENAME_FORMAT, libName);
        File lib = new File(dir, fileName);
        if (lib.exists()) {
            // check MD5
            byte[] fileInfo = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(lib);
                if (fis != null) {
                    // The stream's available() count is used as the buffer size, and one read call
                    // fills the buffer.
                    int len = fis.available();
                    fileInfo = new byte[len];
                    fis.read(fileInfo);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            char hexDigits[]={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
            try {
                MessageDigest mdInst = MessageDigest.getInstance("MD5");
                mdInst.update(fileInfo);
                byte[] md = mdInst.digest();
                
                // Each of the 16 digest bytes becomes two hex characters, high nibble first. For
                // example, the byte 0xA3 is -93 as a signed byte and widens to 0xFFFFFFA3; >>> 4
                // then & 0xf gives 0xA, so it yields 'a' and then '3'.
                char str[] = new char[32];
                int k = 0;
    
                for(int i=0;i<16;i++){
                    byte bs = md[i];
                    str[k++] = hexDigits[bs >>> 4 & 0xf];
                    str[k++] = hexDigits[bs & 0xf];
                }
    
                String s=new String(str);
                
                // read MD5*.txt 
                String MD5fileName = String.format(MD5_FILENAME_FORMAT, libName);
                File MD5 = new File(dir, MD5fileName);
                if (MD5.exists()) {
                    byte[] MD5Info = null;
                    FileInputStream MD5Stream = null;
                    try {
                        MD5Stream = new FileInputStream(MD5);
                        if (MD5Stream != null) {
                            int len = MD5Stream.available();
                            MD5Info = new byte[len];
                            MD5Stream.read(MD5Info);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }  finally {
                        if (MD5Stream != null) {
                            try {
                                MD5Stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The comparison is exact, so a trailing newline or uppercase hex in the text
                    // file makes the check fail.
                    String MD5Num = new String(MD5Info);
                    if (s.compareTo(MD5Num) == 0) 
                        return true;
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }  
         }
        return false;
    }
    
    private static final int BUFFER_SIZE = 512;

    /**
     * Sends a GET request to strSrc and, on HTTP 200 only, hands the body to saveFile, which uses
     * GlobalVar.g_Context. It returns true only when the save succeeds. A different status code or
     * an IOException returns false without calling saveFile.
     */
    public static boolean downloadLib(Context context, String strSrc, String libName) { 
    	boolean ret = false;
        InputStream content = null; 
        HttpURLConnection httpConnection = null;

        try {
        	URL reqUrl = new URL(strSrc); 
            Debug.Err(TAG, "download url: "+reqUrl);
            httpConnection = (HttpURLConnection) reqUrl.openConnection();

            if (m_strSession!=null) {
                // For example, a session of "sid=abc; Path=/" sends the cookie "sid=abc".
                httpConnection.setRequestProperty("Cookie", m_strSession.split(";")[0]);
            }
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                content = httpConnection.getInputStream();
                // This is -1 when the server sends no length, and it is passed unchanged to the
                // observer as the maximum size.
                int total = httpConnection.getContentLength();

                boolean bSaved = saveFile(GlobalVar.g_Context, content, libName, total);
                if (bSaved) { 
                	ret = true;
                } else {/*delete lib*/
	                // After a failed save, the library in GetLibDir is removed unless it still
	                // passes the MD5 check.
	                if (!isLibAvailable(libName)) {
	                    deleteLib(libName);
	                }
                }
                if (content != null) {
                    try {
                        content.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The stream and connection are nulled after closing so the finally block does
                    // not close or disconnect them a second time.
                    content = null;
                }

                if (httpConnection!=null) {
                    httpConnection.disconnect();
                    httpConnection = null;
                }

                return ret; 
            } 
        } catch (ClientProtocolException e) { 
            e.printStackTrace(); 
        } catch (IOException e) { 
            e.printStackTrace(); 
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (httpConnection != null) {
            	httpConnection.disconnect();            	
            }
        } 
        return false; 
    } 
	
	/**
	 * Opens lib<name>.so with openFileOutput in MODE_PRIVATE, replacing any earlier contents, and
	 * copies the stream in reads of up to BUFFER_SIZE bytes. After each read it reports the
	 * running total. For example, a 1300-byte body read in full chunks reports 512, 1024 and then
	 * 1300 against total. It always calls didDownloadNewLib before returning, with the same result
	 * it returns.
	 */
	private static boolean saveFile(Context context,  
	            InputStream content, String libName, int total) {
		int size = 0;
        
        String fileName = String.format(LIB_FILENAME_FORMAT, libName);

        BufferedInputStream in = new BufferedInputStream(content);
        FileOutputStream file = null;
        BufferedOutputStream out = null;
        try {
            Log.d(TAG, "saveFile:" + fileName);
            file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] buff = new byte[BUFFER_SIZE]; 
            out = new BufferedOutputStream(file);
            int len = 0;
			while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
				size += len;

				m_observerDownload.atDownloadNewLib(total, size);
			}
            out.flush();
            out.close();
            // The output streams are nulled once closed, so the catch block closes only what is
            // still open.
            out = null;
            file.close();
            file = null;
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (null != file) {
                try {
                    file.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            m_observerDownload.didDownloadNewLib(false, libName);
            return false;
        }
        m_observerDownload.didDownloadNewLib(true, libName);
        return true;
    }

    /**
     * Does nothing when the file is absent; the result of delete is not checked.
     */
    private static void deleteLib(String libName) {
    	File dir = GlobalVar.GetLibDir();
        String fileName = String.format(LIB_FILENAME_FORMAT, libName);
        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

	/**
	 * Removes only the build that retrieveLibName picks for the current CPU.
	 */
	public static void cleanupLib() {
    	String libName = retrieveLibName();
    	deleteLib(libName);
    }

    /**
     * True only when the active network is Wi-Fi or mobile and is connected; any other network
     * type, or no active network, gives false.
     */
    private static boolean isConnectionAvailable(Context context) {
        boolean bRet = false;
        ConnectivityManager mConnMananger = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnMananger.getActiveNetworkInfo();
        if (info != null) {
            int netType = info.getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                bRet = info.isConnected();
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                bRet = info.isConnected();
            }
        }

        return bRet;
    }

	/**
	 * Returns without doing anything when the observer is null or declines the download. Otherwise
	 * it replaces the static observer before any download starts, so progress goes to this caller.
	 */
	public void DownloadNewLib(IBCUplibDownloadObserver observer) {
		String strSrc;
		if (observer == null) {
			return;
		}
		m_observerDownload = observer;
        
        if (!m_observerDownload.shouldDownloadNewLib()) {
        	return;
        }

    	strSrc = m_observerDownload.willDownloadNewLib();
		String libName = retrieveLibName();
		// fall back to the alternative url when the first download fails
		if (!downloadLib(GlobalVar.g_Context, strSrc, libName)) {
			strSrc = m_observerDownload.getDownloadUrl();
			// A failed save has already reported false through saveFile, so a caller can receive
			// several false results from one call: one from each failed save and one more here.
			if (!downloadLib(GlobalVar.g_Context, strSrc, libName)) m_observerDownload.didDownloadNewLib(false, libName);
		}
	}

}
