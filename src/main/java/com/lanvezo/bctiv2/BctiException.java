/*
 * Checked exception that carries an integer result code along with the usual message and cause, so
 * callers can branch on the code instead of parsing text. Constructors that take no code leave it
 * at RESULT_CODE_DEFAULT, and setResultCode can change it after construction.
 */
package com.lanvezo.bctiv2;

public class BctiException extends Exception {
	
	/**
	 * Sentinel meaning no code was supplied; it differs from every code listed below, so it never
	 * collides with one.
	 */
	public static final int RESULT_CODE_DEFAULT = Integer.MIN_VALUE;

	// 成功
	public static final int RESULT_CODE_SUCCESS = 0;

	// 终端参数有误
	public static final int RESULT_CODE_TERMINAL_RULE = -2;

	// 终端验证错误
	public static final int RESULT_CODE_TERMINAL_VERIFY = -1;

	// 终端token失效
	public static final int RESULT_CODE_TERMINAL_TOKEN_INVALID = -3;

	// 用户token失效
	public static final int RESULT_CODE_USER_TOKEN_INVALID = 202;

	// 请求参数有误
	public static final int RESULT_CODE_REQUEST_INVALID1 = -20000;
	/**
	 * Two distinct values share the invalid-request meaning, so a check for that case has to
	 * compare against both.
	 */
	public static final int RESULT_CODE_REQUEST_INVALID2 = -30000;

	// 用户账号已存在
	public static final int RESULT_CODE_USER_ALREADY_EXIST = 203;
	
	// 用户账号不存在
	public static final int RESULT_CODE_USER_NOT_EXIST = 204;
	
	// 密码错误
	public static final int RESULT_CODE_PASSWORK_ERROR = 205;

	// 系统错误
	public static final int RESULT_CODE_SYSTEM_ERROR = 999;
	
	// 产品不存在
	public static final int RESULT_CODE_PRODUCT_ERROR = 401;

	// 订购出错
	public static final int RESULT_CODE_SUBSCRIBE_ERROR = 402;

	// 账户余额不足
	public static final int RESULT_CODE_BALANCE_NOT_ENOUGH = 1001;

	// 用户未订购任何产品
	public static final int RESULT_CODE_NOT_SUBSCRIBE = -302;

	// 交易流程不合法
	public static final int RESULT_CODE_TRANSACTION_INVALID = -152;

	// 无权访问该视频
	public static final int RESULT_CODE_VIDEO_CLIP_INVALID = -304;

	private static final long serialVersionUID = 1772794014987224200L;
	
	/**
	 * Starts at the sentinel; only the constructors that take an int, and setResultCode, replace
	 * it.
	 */
	private int resultCode = RESULT_CODE_DEFAULT;

	public BctiException() {
	}

	public BctiException(int resultCode) {
		super();
		this.resultCode = resultCode;
	}

	/**
	 * An Exception argument selects this overload and any other Throwable selects the Throwable
	 * one; neither sets a result code.
	 */
	public BctiException(Exception cause) {
		super(cause);
	}

	public BctiException(String detailMessage) {
		super(detailMessage);
	}

	public BctiException(String detailMessage, int resultCode) {
		super(detailMessage);
		this.resultCode = resultCode;
	}

	public BctiException(String detailMessage, Exception cause) {
		super(detailMessage, cause);
	}

	public BctiException(String detailMessage, Exception cause, int resultCode) {
		super(detailMessage, cause);
		this.resultCode = resultCode;
	}

	public BctiException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BctiException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Returns RESULT_CODE_DEFAULT when no code was given, so test for it before treating the value
	 * as a server code.
	 */
	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

}
