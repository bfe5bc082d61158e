/*
 * Relies entirely on BaseBctiModel defaults for building requests and parsing.
 */
package com.lanvezo.bctiv2.model;

/**
 * 空白Model类，没有额外的请求或解析逻辑。
 */
public class PlainModel extends BaseBctiModel {

	public PlainModel() {
	}

}
