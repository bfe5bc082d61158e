/*
 * Holds the shared request state (service name, URL format, query parameters and result) and the
 * pull-parser walk that turns an XML reply into that result, plus static helpers for query
 * strings, timestamps, hashing and DES or Triple-DES encryption. A subclass sets serviceName and
 * params in its constructor. A client then calls buildUrl, sends the request, and passes the reply
 * body to parseBytes or parseStream. Those run parseDocument, which hands the first start tag to
 * parseRootElement; only a Root element is walked further, by parseRoot, which dispatches Result
 * and Response children. Every child walk uses nextElement with the depth of its parent, so
 * subclass overrides plug into the same loop.
 */
package com.eltelin.request;

import android.os.Bundle;
import android.util.Log;

import com.eltelin.result.BctiResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BaseRequest
{
	private static String LOG_TAG = "ReqBase";
	
	public static int TYPE_HTTP = 0;

	public static int TYPE_HTTP_ALT = 1;
	
	public static int TYPE_HTTPS = 2;
	
	public static int TYPE_HTTPS_ALT = 3;
	
	/**
	 * Read by the HTTP client to choose how the request is sent; the constructor also uses it to
	 * pick the URL scheme.
	 */
	protected int type = TYPE_HTTP_ALT;
	
	protected String serviceName = null;
	
	protected String urlFormat = null;
	
	protected String spareString = null;
	
	/**
	 * Filled in by parsing; a subclass may replace it with a subtype in its constructor after
	 * calling super.
	 */
	protected BctiResult result = null;
	
	
	protected Bundle params = null;
	
	public BaseRequest(int type)
	{
		this.type = type;

		// Each HTTP type maps to the plain scheme and each HTTPS type to the secure one, both with
		// a Service path; any other value leaves urlFormat null.
		if (this.type == TYPE_HTTP || this.type == TYPE_HTTP_ALT)
		{
			urlFormat = "http://%s/Service/%s";
		}
		else if(this.type == TYPE_HTTPS || this.type == TYPE_HTTPS_ALT)
		{
			urlFormat = "https://%s/Service/%s";
		}
		
		params = new Bundle();
		
		result = new BctiResult();
	}
	
    /**
     * Estimates server time as the server timestamp taken at login plus the local time elapsed
     * since then; e.g. sysTimeStamp 1000, loginTime 500 and a current time of 800 give 1300. A
     * zero server time, or a clock reading earlier than loginTime, falls back to the local current
     * time. The arguments are compared with Date.getTime, so they must be in milliseconds.
     */
    public static long computeTimeStamp(long sysTimeStamp, long loginTime) {
        long nTimeStamp = 0;
        Date d = new Date();
        long currentTime = d.getTime();
        
        if(0 == sysTimeStamp) {
                Log.e(LOG_TAG, "sysTime is empty, set TimeStamp = currentTime");
                nTimeStamp = currentTime;
        } else {
                long cTime = Long.valueOf(sysTimeStamp);
                if(currentTime < loginTime) {
                        Log.e(LOG_TAG, "fatal failure: curTime < loginTime, set TimeStamp = currentTime");
                        nTimeStamp = currentTime;
                } else {

                	nTimeStamp = cTime + (currentTime - loginTime);
                }
        }
        return nTimeStamp;        	
}
    
    
	/**
	 * Encodes each key and value with URLEncoder and joins them with "&" in the Bundle's key
	 * order, with no leading "?"; a null value gives an empty value such as "k=", and a null
	 * Bundle gives an empty string.
	 */
	public static String toQueryString(Bundle param_bundle)
	{
		if(param_bundle != null)
		{
			StringBuilder sb = new StringBuilder();
			boolean is_first = true;
	
			for(String key : param_bundle.keySet())
			{
				if(!is_first)
				{
					sb.append("&");
				}
				else
				{
					is_first = false;
				}
				
				sb.append(URLEncoder.encode(key)).append("=")
				.append(param_bundle.getString(key) == null ? "" : URLEncoder.encode(param_bundle.getString(key)));
			}
			return sb.toString();
		}
		
		return "";
	}
	
	/**
	 * Returns the uppercase-hex DES encryption of the text, or null when either argument is null
	 * or any crypto step throws. The key is first stretched by padAndHashKey, and DESKeySpec uses
	 * only its first eight bytes.
	 */
	public static String desEncrypt(String strKey, String strCipherText)
	{
		String strRet = null;
		SecretKey secretkey;

		if(strKey == null || strCipherText == null)
		{
			return strRet;
		}
		
		String des_strKey;
		try
		{
			des_strKey = BaseRequest.padAndHashKey(strKey);
			
		    secretkey = BaseRequest.toDesKey(des_strKey);
		    
		    strRet = BaseRequest.encrypt(secretkey, strCipherText, "DES");
		} 
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeySpecException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		
		return strRet;
	}
	
	
///对传入的字符串加密
public static String encrypt(SecretKey secretkey, String strCipherText, String Name) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
    // The bare algorithm name lets the provider choose its default mode and padding, whereas the
    // Triple-DES callers pass an explicit ECB/PKCS5Padding transformation; the text bytes come
    // from the platform default charset.
    Cipher cipher = Cipher.getInstance(Name);
    cipher.init(Cipher.ENCRYPT_MODE, secretkey);
    
    String cipherText = toHex(cipher.doFinal(strCipherText.getBytes()));
    return cipherText;
}
	
	//对传入的des密钥转换成密钥规格的SecretKey
public static SecretKey toDesKey(String strRawKeyData) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
{
    // DESKeySpec reads the first eight bytes of the string's default-charset bytes and throws
    // InvalidKeyException if fewer than eight are present.
    DESKeySpec desKeySpec = new DESKeySpec(strRawKeyData.getBytes());
    javax.crypto.SecretKeyFactory desfactory = javax.crypto.SecretKeyFactory.getInstance("DES");//密钥工厂产生DES
    SecretKey secretkey = desfactory.generateSecret(desKeySpec);
    return secretkey;    	
}

//ASCII码转换为16进制字符串
public static String toHex(byte[] buf) {
    // Each byte is masked with 0xFF so negative values map to 0 to 255, and a single hex digit
    // gets a leading zero; e.g. byte 0x0A gives "0A" and byte -1 gives "FF".
    String s = "";
    String s2;
    for (int i = 0; i < buf.length; i++) {
        s2 = Integer.toHexString(buf[i] & 0xFF);
        if (s2.length() == 1) {
            s2 = '0' + s2;
        }
        s = s + s2.toUpperCase();
    }
    return s;
}

	/**
	 * 将字符串进行MD5编码
	 * 
	 * @param s
	 *            需要编码的字符串
	 * @return s, MD5编码后的字符串 ,编码后为小写字母
	 */
	public  static String md5Hex(String s) {
		// Hashes the default-charset bytes of the string, then lowercases toHex's uppercase
		// output, giving 32 characters; it returns null only if MD5 is unavailable.
		String strTmp = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes());
			byte[] digest = md.digest();
			strTmp = toHex(digest);
			
			return  new String(strTmp.toLowerCase());
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same flow as desEncrypt, but the stretched key becomes a 24-byte Triple-DES key and the
	 * cipher runs in ECB mode with PKCS5 padding; null input or any crypto failure gives null.
	 */
	public static String tripleDesEncrypt(String strKey, String strCipherText)
	{
		String strRet = null;
		SecretKey secretkey;
		
		
		if(strKey == null || strCipherText == null)
		{
			return strRet;
		}
		
		String des3_strKey;
		try
		{
			des3_strKey = BaseRequest.padAndHashKey(strKey);
			secretkey = BaseRequest.toDesedeKey(des3_strKey);
		    strRet = BaseRequest.encrypt(secretkey, strCipherText, "DESede/ECB/PKCS5Padding");
	    
		} 
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeySpecException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		
		return strRet;
	}
	
	// upper-case hex, high nibble first
	private static String bytesToHexUpper(byte[] bytes) {
		 StringBuffer stringBuffer =new StringBuffer();
		 for (int i = 0; i < bytes.length; i++) {
		 // Each byte takes two passes: the first uses its top four bits shifted down, the second
		 // reloads the bottom four; e.g. byte 0x3C gives '3' then 'C'.
		 int shortHexNumber = bytes[i] >>> 4 & 0xF;
		 for (int j = 0; j < 2; j++) {
		  if (shortHexNumber >= 0 && shortHexNumber <= 9) {
		   stringBuffer.append((char) ('0'+shortHexNumber));
		  } else {
		   stringBuffer.append((char) ('A'+shortHexNumber-10));
		  }
		  shortHexNumber = bytes[i] & 0xF;
		 }
		 }
		 return stringBuffer.toString();
		}
	
	
	/**
	 * Returns SHA-1 of the default-charset bytes as 40 uppercase hex characters, two digits for
	 * each of the 20 digest bytes.
	 */
	public static String sha1Hex(String msg) throws NoSuchAlgorithmException
	{
		byte[] btInput = msg.getBytes();

		// 获取SHA-1摘要算法的 MessageDigest 对象
		MessageDigest mdInst = MessageDigest.getInstance("SHA-1");
		// 使用指定的字节更新摘要
		mdInst.update(btInput, 0, btInput.length);
		// 获取密文
		byte[] md = mdInst.digest();
		// 把密文转换成十六进制的字符串形式
		return bytesToHexUpper(md);
	
	}
	
	public static SecretKey toDesedeKey(String strRawKeyData) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		// DESedeKeySpec takes the first 24 bytes of the key string and throws InvalidKeyException
		// if fewer exist, so callers pass at least 24 characters.
		DESedeKeySpec keySpec = new DESedeKeySpec(strRawKeyData.getBytes());
	    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
	    SecretKey key = keyFactory.generateSecret(keySpec);
	    return key;
	}

	/**
	 * Differs from tripleDesEncrypt only in key preparation: sha1Hex turns the key straight into
	 * 40 hex characters with no zero padding, and the first 24 of them form the key.
	 */
	public static String tripleDesEncryptWithSha(String strKey, String strCipherText)
	{
		String strRet = null;
		String des3_strKey = null;
		SecretKey secretkey;
		
		if(strKey == null || strCipherText == null)
		{
			return strRet;
		}
		
		try
		{
			des3_strKey = BaseRequest.sha1Hex(strKey);
			secretkey = BaseRequest.toDesedeKey(des3_strKey);
		    strRet = BaseRequest.encrypt(secretkey, strCipherText, "DESede/ECB/PKCS5Padding");
	    
		} 
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeySpecException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		
		return strRet;
	}	

	
	/**
	 * Right-pads a short key with '0' to 24 characters, hashes it with SHA (SHA-1 in the standard
	 * providers), and returns the digest as uppercase hex; e.g. "abc" becomes "abc" plus 21 zeros
	 * before hashing. Longer keys are hashed as they are, and a null key comes back null.
	 */
	public static String padAndHashKey(String hexKey) throws NoSuchAlgorithmException
	{
		String strKey = hexKey;
		if (strKey == null)
		{
			strKey = null;
		}
		else
		{
			
			int len = strKey.length();
			
			if(len < 24) 
			{
			for (int i=0; i<24-len; i++)
			{
				strKey += "0";
			}
			}
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(strKey.getBytes());
		    strKey = toHex(md.digest());
		    
		    len = strKey.length();

		    if(len < 24) 
		    {
		    	for (int i=0; i<24-len; i++)
		    	{
		    		strKey += "0";
		    	}
		    }
			
		}
		return strKey;
	}

	public  int getType()
	{
		return type;
	}
	
	
	protected void onTypeChanged(int type)
	{
		// implement in child-class
	}

	
	protected boolean handleElement(XmlPullParser parser, String name)
	{
		boolean bRet = false;
		
		// implement in child-class
		return bRet;
	}
	
	public BctiResult getResult()
	{
		return result;
	}
	
	/**
	 * Only a start tag named Root is walked; any other name returns false, which ends
	 * parseDocument's loop. Parse errors, including NumberFormatException from numeric attributes,
	 * are printed and also give false.
	 */
	protected  boolean parseRootElement(XmlPullParser parser, BctiResult result)
	{
		boolean bRet = false;
		
		if(result == null)
		{
			return bRet;
		}
		
		XmlPullParser currentParser = parser;
		
		String name = currentParser.getName();
		
		if(name.equals("Root"))
		{
			try
			{
				bRet = parseRoot(currentParser, result);
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch(XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
			
		return bRet;
		
	}

	/**
	 * Walks the direct children of Root: Result goes to parseResultElement and Response to the
	 * overridable parseResponse, and other children are skipped. It returns true only once the
	 * closing Root tag is reached.
	 */
	protected boolean parseRoot(XmlPullParser parser, BctiResult result) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		int nStartDepth = parser.getDepth();
		
		String name = null;
		
		while(true)
		{
			name = this.nextElement(parser, "Root", nStartDepth);
			
			if(name == null)
			{
				break;
			}
			
			if(name.equals("Result"))
			{
				this.parseResultElement(parser, result);
			}
			else if(name.equals("Response"))
			{
				this.parseResponse(parser, result);
			}
			else
			{
				// do nothing
			}
			
			if(name.equals("Root"))
			{
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}

	protected boolean parseResultElement(XmlPullParser parser, BctiResult result) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		for(int i=0; i<parser.getAttributeCount(); i++)
		{
			String attrName = parser.getAttributeName(i);
			String attrValue = parser.getAttributeValue(i);
			
			// Attribute names are matched case-sensitively; a non-numeric ResultCode throws
			// NumberFormatException, which propagates out of this method.
			if(attrName.equals("ResultCode"))
			{
				result.m_ResultCode = Integer.valueOf(attrValue);
			}
			else if(attrName.equals("ResultMsg"))
			{
				result.m_ResultMsg = attrValue;
			}
		}
		
		// Moves off the Result start tag; any children of Result are then passed over by the
		// caller's depth check in nextElement.
		parser.next();
		
		
		bRet = true;
		
		return bRet;
	}
	

	
	// returns the name of the next direct child start tag, the end tag itself once reached, or null at end of document
	protected String nextElement(XmlPullParser parser, String endTag, int startDepth) throws IOException, XmlPullParserException
	{
		// The first advance happens here, so the caller must leave the parser on or inside the
		// parent element. A null return means the document ended first. An end tag with the given
		// name returns at any depth, not only one level down.
		int event = parser.next();
		
		while(event != XmlPullParser.END_DOCUMENT)
		{
			if(event == XmlPullParser.START_TAG)
			{
				// Start tags more than one level below the parent are passed over, so
				// grandchildren never reach the caller's dispatch.
				if(parser.getDepth() != startDepth+1 )
				{
					event = parser.next();
					continue;
				}
				else
				{
					return parser.getName();
				}
			}
			else if(event == XmlPullParser.END_TAG)
			{
				if(parser.getName().equals(endTag))
				{
					return endTag;
				}
			}
			else
			{
				// do nothing
			}
			
			
			event = parser.next();
		}
		
		Log.e(LOG_TAG, "fatal error: no end tag of "+endTag);
		
		return null;
	}

    public String buildUrl(String base)
	{
		String url = String.format(this.urlFormat, base, serviceName);
		url += "?";
		url += toQueryString(params);
		
		return url;
	}
	
	protected boolean parseDocument(XmlPullParser pullParser)
	{
		// Starts true so that the leading START_DOCUMENT event does not stop the loop; after the
		// first start tag, parseRootElement's result decides whether to go on, and a parser
		// exception sets it to false.
		boolean bRet = true;
		
		try
		{
			while(true)
			{
				int event = pullParser.getEventType();
				if(event == XmlPullParser.START_DOCUMENT || event == XmlPullParser.END_DOCUMENT)
				{	}
				else if(event == XmlPullParser.START_TAG)
				{
					bRet = parseRootElement(pullParser, result);
				}
				
				// Advances one event per pass and stops at the end of the document or after a
				// failed root parse.
				if(pullParser.next() == XmlPullParser.END_DOCUMENT || bRet == false)
				{
					break;
				}
			}
		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
			bRet = false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			bRet = false;
		}
		
		return bRet;
	}
	
	public boolean parseStream(InputStream in)
	{
		boolean bRet = false;
		
		InputStreamReader isr = new InputStreamReader(in);
		try
		{	
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser pullParser = factory.newPullParser();
			pullParser.setInput(isr);
			
			bRet = parseDocument(pullParser);
		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
		}

		return bRet;
	}
	
	public boolean parseBytes(byte[] content)
	{
		boolean bRet = false;
		
		// Null content logs and returns false; otherwise the bytes are decoded with the platform
		// default charset and parsed the same way as in parseStream.
		if(content == null)
		{
			Log.e(LOG_TAG, "response content is empty");
			return bRet;
		}
		
		ByteArrayInputStream bis = new ByteArrayInputStream(content);
		InputStreamReader isr = new InputStreamReader(bis);
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser pullParser = factory.newPullParser();
			pullParser.setInput(isr);
			
			bRet = parseDocument(pullParser);
		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
		}

		return bRet;
	}
	
	/**
	 * Stores the element's text in the response map under the given name. nextText runs before the
	 * name check, so the parser ends on the end tag even when nothing is stored. If the response
	 * map is null, it returns false without reading.
	 */
	protected boolean readParam(XmlPullParser parser, BctiResult result, String name) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		// check if the wrapper is inited
		if(result.m_Response == null)
		{
			return bRet;
		}
		
		String text = parser.nextText();
		
		if(name == null || name.equals(""))
		{
			return bRet;
		}
		
		result.m_Response.put(name, text);
		
		bRet = true;
		
		return bRet;
	}

	
	/**
	 * The base version keeps only UserToken and UserID; subclasses override it to accept more
	 * fields.
	 */
	protected boolean parseResponse(XmlPullParser parser, BctiResult result) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		int nStartDepth = parser.getDepth();
		
		String name = null;

		while(true)
		{
			name = this.nextElement(parser, "Response", nStartDepth);
			
			if(name == null)
			{
				break;
			}
			
			if(name.equals("UserToken"))
			{
				this.readParam(parser, result, name);
			}
			else if(name.equals("UserID"))
			{
				this.readParam(parser, result, name);
			}
			else
			{
				// do nothing
			}
			
			if(name.equals("Response"))
			{
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}
	
	protected boolean parseUserToken(XmlPullParser parser, BctiResult result) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		// check if the wrapper is inited
		if(result.m_Response == null)
		{
			return bRet;
		}
		
		
		// Stores a value only if the event right after the start tag is TEXT; an empty element
		// stores nothing and leaves the parser on its end tag.
		if(parser.next() == XmlPullParser.TEXT)
		{
			result.m_Response.put("UserToken", parser.getText());
			bRet = true;
		}
		
		return bRet;
	}
	
	protected boolean parseUserId(XmlPullParser parser, BctiResult result) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		// check if the wrapper is inited
		if(result.m_Response == null)
		{
			return bRet;
		}
		
		String text = parser.nextText();
		result.m_Response.put("UserID", text);
		
		bRet = true;
		
		return bRet;
	}
}
