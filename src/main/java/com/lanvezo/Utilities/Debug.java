/*
 * Static helpers for logging through android.util.Log, making a shortened MD5 hex tag, and
 * formatting second counts as clock strings. The static debug flag is only set here, never read.
 */
package com.lanvezo.Utilities;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Debug 
{
	/**
	 * Set to true by SetDebugParam; nothing here resets it.
	 */
	public static boolean m_bDebug;
	
	public static void SetDebugParam()
    {
        m_bDebug = true;
    }

    public static void ShowToast(Context context, String strInfo)
    {
    }
	
    /**
     * Msg, Warn and Err map to Log info, warn and error levels.
     */
    public static void Msg(String strTag, String strMsg)
    {
    	Log.i(strTag, strMsg);
    }

    public static void Warn(String strTag, String strWarn)
    {
    	Log.w(strTag, strWarn);
    }

    public static void Err(String strTag, String strErr)
    {	
    	Log.e(strTag, strErr);
    }
	
    /**
     * Hashes the UTF-8 bytes with MD5 and builds 32 hex digits. It returns only digits 8 to 23 in
     * upper case, which is 16 characters.
     */
    public static String MD5Encode(String str)
    {
        MessageDigest messageDigest = null;

        try {
                messageDigest = MessageDigest.getInstance("MD5");

                messageDigest.reset();

                messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
                System.out.println("NoSuchAlgorithmException caught!");
                // Exits the whole process if the platform lacks MD5.
                System.exit(-1);
        } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++) {           
                // Pads single-digit bytes so each byte gives two characters, e.g. 0x0a becomes
                // "0a".
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                        md5StrBuff.append("0").append(
                                        Integer.toHexString(0xFF & byteArray[i]));
                else
                        md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }

        return md5StrBuff.substring(8, 24).toString().toUpperCase();
    }
    
	/**
	 * Example: 3725 seconds gives 1 hour, 2 minutes, 5 seconds, "01:02:05".
	 */
	public static String CovSecondToString(int nSecond)
	{
		int nH, nM, nS = 0;
		
		nH = nSecond / 3600;
		nM = (nSecond % 3600) / 60;
		nS = nSecond % 60;
		
		return String.format("%02d:%02d:%02d", nH, nM, nS);
	}
	
	/**
	 * Minutes are not wrapped into hours, so 3725 gives "62:05".
	 */
	public static String SecondToString(int nSecond)
	{
		int nM, nS = 0;		
		nM = nSecond / 60;
		nS = nSecond % 60;
		
		return String.format("%02d:%02d", nM, nS);
	}
}
