/*
 * Holds terminal login data read once from a Bundle by fixed keys. Most address getters prefer the
 * primary address and fall back to the secondary one when the primary is null or empty. The chosen
 * value is then normalized into an http(s) URL without a trailing slash. The image and service
 * addresses have no fallback. Raw values are stored unchanged, so toString shows them as received.
 */
package com.lanvezo.bctiv2.model;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * 终端登录后返回的资料。
 */
public class TerminalLoginResponse {

	private String terminalToken;

	private String terminalGroup;

	private String aaaSrvAddress;
	private String aaaSrvAddress2;
	private String epgSrvAddress;
	private String epgSrvAddress2;
	private String playSrvAddress;
	private String playSrvAddress2;
	private String upgradeSrvAddress;
	private String upgradeSrvAddress2;
	private String imgSrvAddress;
	private String serviceAddress;
	private String drmSrvAddress;
	private String drmSrvAddress2;
	private String dtaLogAddress;
	private String dtaLogAddress2;
	private String forcedUpgrade;

	/**
	 * The bundle must be non-null. Keys are case-sensitive and differ in casing from the field
	 * names, for example AAASrvAddress and DTAlogAddress; a missing key leaves the field null.
	 */
	public TerminalLoginResponse(Bundle bundle) {
		this.terminalToken = bundle.getString("terminalToken");
		this.terminalGroup = bundle.getString("terminalGroup");

		this.aaaSrvAddress = bundle.getString("AAASrvAddress");
		this.aaaSrvAddress2 = bundle.getString("AAASrvAddress2");
		this.epgSrvAddress = bundle.getString("EpgSrvAddress");
		this.epgSrvAddress2 = bundle.getString("EpgSrvAddress2");
		this.playSrvAddress = bundle.getString("PlaySrvAddress");
		this.playSrvAddress2 = bundle.getString("PlaySrvAddress2");
		this.upgradeSrvAddress = bundle.getString("UpgradeSrvAddress");
		this.upgradeSrvAddress2 = bundle.getString("UpgradeSrvAddress2");
		this.imgSrvAddress = bundle.getString("IMGSrvAddress");
		this.serviceAddress = bundle.getString("ServiceAddress");
		this.drmSrvAddress = bundle.getString("DRMSrvAddress");
		this.drmSrvAddress2 = bundle.getString("DRMSrvAddress2");
		this.dtaLogAddress = bundle.getString("DTAlogAddress");
		this.dtaLogAddress2 = bundle.getString("DTAlogAddress2");
		this.forcedUpgrade = bundle.getString("ForcedUpgrade");
	}
	
	private static String normalizeUrl(String url){
		String result = null;
		if(url == null){
			result = null;
		}else{
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}

			if (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			result = url;
		}
		return result;
	}
	
	public String getTerminalToken() {
		return terminalToken;
	}
	
	public String getTerminalGroup() {
		return terminalGroup;
	}
	
	/**
	 * A non-empty primary wins even when the secondary is set; if both are empty the result is
	 * null.
	 */
	public String getAaaSrvAddress() {
		String url = null;
		if (!TextUtils.isEmpty(aaaSrvAddress)) {
			url = normalizeUrl(aaaSrvAddress);
		} else if (!TextUtils.isEmpty(aaaSrvAddress2)) {
			url = normalizeUrl(aaaSrvAddress2);
		}
		return url;
	}
	
	public String getEpgSrvAddress() {
		String url = null;
		if (!TextUtils.isEmpty(epgSrvAddress)) {
			url = normalizeUrl(epgSrvAddress);
		} else if (!TextUtils.isEmpty(epgSrvAddress2)) {
			url = normalizeUrl(epgSrvAddress2);
		}
		return url;
	}
	
	public String getPlaySrvAddress() {
		String url = null;
		if (!TextUtils.isEmpty(playSrvAddress)) {
			url = normalizeUrl(playSrvAddress);
		} else if (!TextUtils.isEmpty(playSrvAddress2)) {
			url = normalizeUrl(playSrvAddress2);
		}
		return url;
	}
	
	public String getUpgradeSrvAddress() {
		String url = null;
		if (!TextUtils.isEmpty(upgradeSrvAddress)) {
			url = normalizeUrl(upgradeSrvAddress);
		} else if (!TextUtils.isEmpty(upgradeSrvAddress2)) {
			url = normalizeUrl(upgradeSrvAddress2);
		}
		return url;
	}
	
	/**
	 * There is no secondary image address, so an empty primary yields null.
	 */
	public String getImgSrvAddress() {
		String url = null;
		if (!TextUtils.isEmpty(imgSrvAddress)) {
			url = normalizeUrl(imgSrvAddress);
		} 
		return url;
	}
	
	/**
	 * Like the image address, this has no fallback.
	 */
	public String getServiceAddress() {
		String url = null;
		if (!TextUtils.isEmpty(serviceAddress)) {
			url = normalizeUrl(serviceAddress);
		} 
		return url;
	}
	
	public String getDrmSrvAddress() {
		String url = null;
		if (!TextUtils.isEmpty(drmSrvAddress)) {
			url = normalizeUrl(drmSrvAddress);
		} else if (!TextUtils.isEmpty(drmSrvAddress2)) {
			url = normalizeUrl(drmSrvAddress2);
		}
		return url;
	}

	public String getDtaLogAddress() {
		String url = null;
		if (!TextUtils.isEmpty(dtaLogAddress)) {
			url = normalizeUrl(dtaLogAddress);
		} else if (!TextUtils.isEmpty(dtaLogAddress2)) {
			url = normalizeUrl(dtaLogAddress2);
		}
		return url;
	}
	
	/**
	 * Only the exact string "1" counts; null, "0", "true" and " 1" all give false.
	 */
	public boolean isForcedUpgrade() {
		return "1".equals(forcedUpgrade);
	}

	@Override
	public String toString() {
		// Prints the raw stored values rather than the normalized URLs, including the terminal
		// token, and omits terminalGroup.
		return "TerminalLoginResponse [terminalToken=" + terminalToken
				+ ", aaaSrvAddress=" + aaaSrvAddress + ", aaaSrvAddress2="
				+ aaaSrvAddress2 + ", epgSrvAddress=" + epgSrvAddress
				+ ", epgSrvAddress2=" + epgSrvAddress2
				+ ", playSrvAddress=" + playSrvAddress
				+ ", playSrvAddress2=" + playSrvAddress2
				+ ", upgradeSrvAddress=" + upgradeSrvAddress
				+ ", upgradeSrvAddress2=" + upgradeSrvAddress2
				+ ", imgSrvAddress=" + imgSrvAddress
				+ ", serviceAddress=" + serviceAddress + ", drmSrvAddress="
				+ drmSrvAddress + ", drmSrvAddress2=" + drmSrvAddress2
				+ ", DTALogSrvAddress=" + dtaLogAddress
				+ ", DTALogSrvAddress2=" + dtaLogAddress2
				+ ", forcedUpgrade=" + forcedUpgrade + "]";
	}

}
