/*
 * Builds an "Adapter" service call whose query holds an action parameter plus caller-supplied
 * pairs, and reads the reply into the shared result. On the response side, parseRoot finds the
 * Adapter child of Root and takes its resultCode attribute. It then hands off to parseAdapter,
 * which feeds each child to parseParam, so that every named param element lands in the result's
 * response map.
 */
package com.eltelin.request;

import android.util.Log;

import com.eltelin.result.BctiResult;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdapterRequest extends BaseRequest
{
	public static final String ADAPTER_TAG = "ReqAdapter";

	
	public AdapterRequest(String url, String default_url, Map<String, String> adapter_params)
	{
		super(TYPE_HTTP_ALT);

		serviceName = "Adapter";
		
		// put a default param
		params.putString("action", default_url);
		
		if(adapter_params != null)
		{
			Iterator<String> keys = adapter_params.keySet().iterator();
			while(keys.hasNext())
			{
				String name = keys.next();
				params.putString(name, adapter_params.get(name));
			}
		}
	}

	@Override
	public String buildUrl(String base)
	{
		// Uses a fixed System path instead of the urlFormat chosen by the base constructor, so
		// base must already carry the scheme; e.g. base "host:80" gives "host:80/System/Adapter?"
		// followed by the encoded params.
		String url = String.format("%s/System/%s", base, serviceName);
		url += "?";
		url += toQueryString(params);
		
		return url;
	}


	@Override
	protected boolean parseRoot(XmlPullParser parser, BctiResult result) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		int nStartDepth = parser.getDepth();
		
		String name = null;
		
		while(true)
		{
			name = this.nextElement(parser, "Root", nStartDepth);
			
			Log.d(ADAPTER_TAG, "processRoot next name: "+name);
			
			if(name == null)
			{
				break;
			}
			
			if(name.equals("Adapter"))
			{
				for(int i=0; i<parser.getAttributeCount(); i++)
				{
					String attrName = parser.getAttributeName(i);
					String attrValue = parser.getAttributeValue(i);
					
					// Matches the lowercase attribute name, unlike the ResultCode attribute read
					// by the base Result handler; a non-numeric value throws
					// NumberFormatException, which parseRootElement catches, and the parse then
					// fails.
					if(attrName.equals("resultCode"))
					{
						result.m_ResultCode = Integer.valueOf(attrValue);
					}
				}
				
				this.parseAdapter(parser, result);
			}

			if(name.equals("Root"))
			{
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}


	protected boolean parseParam(XmlPullParser parser, BctiResult result, String name) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		
		// check if the wrapper is inited
		if(result.m_Response == null)
		{
			return bRet;
		}
		
		
		if(name.equals("param"))
		{
			String paramName = parser.getAttributeValue(null, "name");
			
			// Text is read before the name check, so the parser moves past the element even when
			// its name attribute is missing or empty and nothing is stored.
			String paramValue = parser.nextText();
			
			if(paramName == null || paramName.equals(""))
			{
				return bRet;
			}
			
			result.m_Response.put(paramName, paramValue);
			
			bRet = true;
		}
		
		return bRet;
	}
    

	protected boolean parseAdapter(XmlPullParser parser, BctiResult result) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		int nStartDepth = parser.getDepth();

		String name = null;
		
		while(true)
		{
			name = this.nextElement(parser, "Adapter", nStartDepth);
			
			if(name == null)
			{
				break;
			}
			this.parseParam(parser, result, name);
			
			if(name.equals("Adapter"))
			{
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	
	
}
