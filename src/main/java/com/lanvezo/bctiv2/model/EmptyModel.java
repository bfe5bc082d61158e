/*
 * Keeps every BaseBctiModel default: a plain request and no parsed elements.
 */
package com.lanvezo.bctiv2.model;

/**
 * 空实现，什么都不做。
 */
public class EmptyModel extends BaseBctiModel {

	public EmptyModel() {
	}

}
