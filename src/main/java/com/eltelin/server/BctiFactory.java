/*
 * Maps a version string to a server singleton. Version 0.1 gives BctiServerInC, 0.3 gives
 * BctiServerV2, and anything else gives BctiServer. A null version throws NullPointerException.
 */
package com.eltelin.server;

public class BctiFactory {
	
	public static IBctiServer createBctiServer(String version){
		return version.equals("1.0") ? BctiServer.getInstance() : 
			version.equals("0.1") ? BctiServerInC.getInstance() :
				version.equals("0.2") ? BctiServer.getInstance() :
				version.equals("0.3") ? BctiServerV2.getInstance() : BctiServer.getInstance();		
	}   
	
}
