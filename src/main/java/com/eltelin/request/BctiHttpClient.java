/*
 * Sends a request object to one fixed service address and feeds the reply back into that request's
 * parser. sendRequest picks the transport from the request type. HTTP_ALT requests go through
 * sendPostRequest, which builds the URL, posts it, reads the body into a string, strips a leading
 * byte order mark and calls parseBytes. Each call on an instance reuses the same
 * DefaultHttpClient.
 */
package com.eltelin.request;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class BctiHttpClient
{
	public static String SERVICE_TAG = "BctiService";
	
	/**
	 * Static, so calling setDebugEnabled on any instance turns URL and body logging on or off for
	 * all instances.
	 */
	private static boolean debugEnabled = false;
	private String serviceUrl = null;
	private DefaultHttpClient httpClient = null;

	public BctiHttpClient(String url)
	{
		serviceUrl = url;
		httpClient = new DefaultHttpClient();
	}

	public String sendGet(String url) {
        HttpGet getRequest = new HttpGet(url);
        String response = null;
    	try {
    		HttpResponse rsp = httpClient.execute(getRequest);
    		response = readBody(rsp);
           }catch (ClientProtocolException e) {
                   e.printStackTrace();
           } catch (IOException e) {
                  e.printStackTrace();
           }
    
        return response;   
    }
	
	private String readBody(HttpResponse response) throws IOException
	{
		HttpEntity entity = response.getEntity();
		
		InputStream in;
		byte[] buffer = new byte[1024];
		int ReadBytes = 0;            
		in = entity.getContent();
		// Reads in 1024-byte chunks until read returns -1, and the finally block closes the stream
		// even if a read throws; toString decodes the bytes with the platform default charset.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
        while (ReadBytes != -1) {
            ReadBytes = in.read(buffer);
            if (ReadBytes == -1)
            {
                break;
            }
            bos.write(buffer, 0, ReadBytes);
        }
        } finally {
        in.close();
        }
		return bos.toString();

	}

	private static byte[] stripBom(byte[] resultByte) {
        byte[] bom = new byte[] {(byte) 0xEF, (byte) 0xBB,(byte) 0xBF};
        // Removes the three-byte UTF-8 byte order mark only when it sits at the very start;
        // shorter arrays and arrays without it are returned as given.
        if(resultByte.length>=3&&resultByte[0]==bom[0]&&resultByte[1]==bom[1]&&resultByte[2]==bom[2])
                {
                resultByte = Arrays.copyOfRange(resultByte, 3, resultByte.length);
                }
        return resultByte;
		}

	public void setDebugEnabled(boolean enabled)
	{
		this.debugEnabled = enabled;
	}
	
	private boolean handleLegacyRequest(BaseRequest request)
	{
		boolean bRet = false;
		
		return bRet;
	}

	private boolean sendPostRequest(BaseRequest request)
	{
		boolean bRet = false;
		
		if(!TextUtils.isEmpty(serviceUrl))
		{
			// Parameters travel in the URL query, and the POST carries no body.
			String url = request.buildUrl(serviceUrl);
			try
			{
				if(debugEnabled)
				{
					Log.d(SERVICE_TAG, request.buildUrl(serviceUrl));
				}
				
				HttpPost httpPost = new HttpPost(url);

				Log.d(SERVICE_TAG, "mHttpClient:"+httpClient.toString()+"");

				HttpResponse rsp = httpClient.execute(httpPost);
				String responseText = readBody(rsp);
				
				if(debugEnabled)
				{
					System.out.println(responseText);
				}
				// The body string is turned back into default-charset bytes before the mark is
				// stripped; a false result means either the HTTP call or the parse failed.
				bRet = request.parseBytes(stripBom(responseText.getBytes()));
			}
			catch(ClientProtocolException e)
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

	public boolean sendRequest(BaseRequest request)
	{
		boolean bRet = false;
		
		if(request != null)
		{
			int nType = request.getType();
			
			// TYPE_HTTP goes to handleLegacyRequest, which always returns false, and the HTTPS
			// types match no branch, so only TYPE_HTTP_ALT requests are actually sent; a null
			// request also returns false.
			if(nType == BaseRequest.TYPE_HTTP_ALT)
			{
				bRet = sendPostRequest(request);
			}
			else if(nType == BaseRequest.TYPE_HTTP)
			{
				bRet = handleLegacyRequest(request);
			}
		}
		
		return bRet;
	}

}
