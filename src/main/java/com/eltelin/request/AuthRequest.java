/*
 * Builds the "auth" service call from user, item and timing fields plus a signature, and parses
 * its reply into a BctiResult_Auth. buildSignature is called first, since its output is passed in
 * as the Signature parameter. Parsing enters through the base parseRoot, which calls the
 * overridden parseResponse. That method copies listed text fields into the response map, routes
 * PlayURL to parsePlayUrl, and sends ProductList through parseProductList and parseProduct into
 * the result's product list.
 */
package com.eltelin.request;

import com.eltelin.BCTI_Product;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_Auth;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthRequest extends BaseRequest
{
	public static final String AUTH_TAG = "ReqAuth";
	
	private static final String QUERY_TEMPLATE = "?UserID=%s" +
			"&UserToken=%s" +
			"&ItemType=%d" +
			"&ItemCode=%s" +
			"&ClipCode=%s" +
			"&ServiceType=%s"+
			"&StartTime=%s" +
			"&EndTime=%s" +
			"&CategoryCode=%s" +
			"&UserGroup=%s" +
			"&TVProfile=%s" +
			"&SubscriberToken=%s" +
			"&Signature=%s";

	
	
	public AuthRequest(String userID, String userToken, int itemTypeInt, String itemCode, String clipCode, 
			String ServiceType, String startTime, String endTime, String categoryCode, String user_group,
			String TVProfile, String subscriberToken, String signature)
	{
		super(TYPE_HTTP_ALT);

		serviceName = "auth";

		params.putString("UserID", userID);
		params.putString("UserToken", userToken);
		params.putString("ItemType", String.valueOf(itemTypeInt));
		params.putString("ItemCode", itemCode);
		params.putString("ClipCode", clipCode);
		params.putString("ServiceType", ServiceType);
		params.putString("StartTime", startTime);
		params.putString("EndTime", endTime);
		params.putString("CategoryCode", categoryCode);
		params.putString("UserGroup", user_group);
		params.putString("TVProfile", TVProfile);
		params.putString("SubscriberToken", subscriberToken);
		params.putString("Signature", signature);
		
		// Replaces the plain result made by the base constructor; parseProductList casts the
		// result to this type, so this assignment must stay.
		result = new BctiResult_Auth();
	}
	
	
	public static String buildSignature(String secretKey, int ItemType, String ItemCode, String ClipCode, 
			String ServiceType, String StartTime, String EndTime, String CategoryCode, String UserGroup,
			String TVProfile, String SubscriberToken)
	{
		// Joins ten fields in a fixed order with "$" between them, leaving out UserID and
		// UserToken; e.g. ItemType 1, ItemCode "A" and the other eight fields "x" give
		// "1$A$x$x$x$x$x$x$x$x". A null field becomes the text "null" through string
		// concatenation.
		String s = "";
		s += ItemType;
		s += "$";
		s += ItemCode;
		s += "$";
		s += ClipCode;
		s += "$";
		s += ServiceType;
		s += "$";
		s += StartTime;
		s += "$";
		s += EndTime;
		s += "$";
		s += CategoryCode;
		s += "$";
		s += UserGroup;
		s += "$";
		s += TVProfile;
		s += "$";
		s += SubscriberToken;

		// DES output arrives as uppercase hex, and that hex string is then MD5-hashed, so a
		// successful result is 32 lowercase hex characters; a null key or a failed encryption
		// yields null.
		String signature = BaseRequest.desEncrypt(secretKey, s);
		if(signature == null)
		{
			return null;
		}
		signature = BaseRequest.md5Hex(signature);
		
		return signature;
		
	}


	protected boolean parseProduct(XmlPullParser parser, BCTI_Product product) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		int nStartDepth = parser.getDepth();
		
		String name = null;
		
		while(true)
		{
			name = this.nextElement(parser, "Product", nStartDepth);
			
			if(name == null)
			{
				break;
			}
			
			String text = null;

			// nextElement returns either a direct child's start tag or the closing Product tag;
			// only a start tag has text to read, and nextText leaves the parser on that element's
			// end tag.
			if(parser.getEventType() == XmlPullParser.START_TAG)
			{
				text = parser.nextText();
			}
			
			// Empty elements are skipped and unknown names ignored; numeric fields go through
			// Integer.valueOf, so non-numeric text throws NumberFormatException up to
			// parseRootElement, which abandons the whole parse.
			if(text != null && !text.equals(""))
			{
				if(name.equals("ProductID"))
				{
					product.setProductID(text);				
				}
				else if(name.equals("ProductName"))
				{
					product.setProductName(text);
				}
				else if(name.equals("Fee"))
				{
					product.setFee(Integer.valueOf(text));
				}
				else if(name.equals("PurchaseType"))
				{
					product.setPurchaseType(Integer.valueOf(text));
				}
				else if(name.equals("ProductDesc"))
				{
					product.setProductDesc(text);
				}
				else if(name.equals("ListPrice"))
				{
					product.setListPrice(Integer.valueOf(text));
				}
				else if(name.equals("RentalTerm"))
				{
					product.setRentalTerm(Integer.valueOf(text));
				}
				else if(name.equals("LimitTimes"))
				{
					product.setLimitTimes(Integer.valueOf(text));
				}
			}
			
			if(name.equals("Product"))
			{
				bRet = true;
				break;
			}
			
			
		}
		
		return bRet;
	}
		

	@Override
	protected boolean parseResponse(XmlPullParser parser, BctiResult result)
			throws IOException, XmlPullParserException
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
			
			// Each listed element's text is stored under its own tag name in the response map;
			// elements not listed are skipped, and nextElement steps over anything nested inside
			// them.
			if(name.equals("UserToken"))
			{
				this.readParam(parser, result, name);
			}
			else if(name.equals("UserID"))
			{
				this.readParam(parser, result, name);
			}
			else if(name.equals("SubscriberToken"))
			{
				this.readParam(parser, result, name);
			}
			else if(name.equals("ProductID"))
			{
				this.readParam(parser, result, name);
			}
			else if(name.equals("ServiceID"))
			{
				this.readParam(parser, result, name);
			}
			else if(name.equals("ContentID"))
			{
				this.readParam(parser, result, name);
			}
			else if(name.equals("TransactionID"))
			{
				this.readParam(parser, result, name);
			}
			else if(name.equals("ExpiredTime"))
			{
				this.readParam(parser, result, name);
			}
			else if(name.equals("PlayURL"))
			{
				this.parsePlayUrl(parser, result);
			}
			else if(name.equals("BusinessAcount"))
			{
				this.readParam(parser, result, name);
			}
			else if(name.equals("ProductList"))
			{
				this.parseProductList(parser, result);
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
	
	protected boolean parseProductList(XmlPullParser parser, BctiResult result) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		int nStartDepth = parser.getDepth();
		
		String name = null;
		
		List<BCTI_Product> product_list = ((BctiResult_Auth) result).m_ProductList;
				
		while(true)
		{
			name = this.nextElement(parser, "ProductList", nStartDepth);
			
			if(name == null)
			{
				break;
			}
			
			if(name.equals("Product"))
			{
				BCTI_Product product = new BCTI_Product();
				// Only a product whose closing tag was reached is added; if the document ends
				// inside a Product, that product is dropped.
				if(this.parseProduct(parser, product))
				{
					product_list.add(product);
				}
			}
			
			if(name.equals("ProductList"))
			{
				bRet = true;
				break;
			}
			
		}
		
		
		return bRet;
	}

	protected boolean parsePlayUrl(XmlPullParser parser, BctiResult result) throws IOException, XmlPullParserException
	{
		boolean bRet = false;
		
		// check if the wrapper is inited
		if(result.m_Response == null)
		{
			return bRet;
		}
		
		String playUrl = parser.nextText();
		result.m_Response.put("PlayURL", playUrl);
		
		bRet = true;
		
		return bRet;
	}
		
}
