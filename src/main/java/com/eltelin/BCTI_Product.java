/*
 * Serializable value holder for one monthly-subscription product. It has eight fields, each with a
 * plain getter and setter. Unset strings stay null and unset numbers stay 0.
 */
package com.eltelin;

import java.io.Serializable;

/**
 * @summary 包月产品信息
 * @remark 鉴权应答 ProductList 中的一个 Product
 */
public final class BCTI_Product implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class; changing it makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 6204315880712468311L;
	private String productID;                   // 产品编码
	private String productName;                 // 产品名称
	private int fee;                            // 资费
	private int purchaseType;                   // 订购类型
	private String productDesc;                 // 产品描述
	private int listPrice;                      // 标价
	private int rentalTerm;                     // 租用期
	private int limitTimes;                     // 限制次数

	public String getProductID() {
		return productID;
	}

	public String getProductName() {
		return productName;
	}

	public int getFee() {
		return fee;
	}

	public int getPurchaseType() {
		return purchaseType;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public int getListPrice() {
		return listPrice;
	}

	public int getRentalTerm() {
		return rentalTerm;
	}

	public int getLimitTimes() {
		return limitTimes;
	}

	/**
	 * The setters accept any value, including null strings and negative numbers; nothing is
	 * checked.
	 */
	public void setProductID(String productID) {
		this.productID = productID;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setFee(int fee) {
		this.fee = fee;
	}

	public void setPurchaseType(int purchaseType) {
		this.purchaseType = purchaseType;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public void setListPrice(int listPrice) {
		this.listPrice = listPrice;
	}

	public void setRentalTerm(int rentalTerm) {
		this.rentalTerm = rentalTerm;
	}

	public void setLimitTimes(int limitTimes) {
		this.limitTimes = limitTimes;
	}
}
