package com.cyvolia.utracdriver.driver.entities;

import java.util.Date;

/**
 * One row of the driver's balance sheet. An entry built with a key is the loading row shown at
 * the end of a page.
 */
public class BalanceEntity {

    private String balanceId;
    private Date balanceDate;
    private String balanceText;
    private String imageUrl;
    private double balanceValue;
    /** "delivery", "adjustment" or "deposit". */
    private String balanceType;
    private String orderNumber;
    private boolean isPagination;

    public BalanceEntity() {
    }

    /**
     * Builds the loading row; the key is not read.
     */
    public BalanceEntity(String key) {
        isPagination = true;
    }

    public boolean isPagination() {
        return isPagination;
    }

    public void setBalanceId(String balanceId) {
        this.balanceId = balanceId;
    }

    public Date getBalanceDate() {
        return balanceDate;
    }

    public void setBalanceDate(Date balanceDate) {
        this.balanceDate = balanceDate;
    }

    public String getBalanceText() {
        return balanceText;
    }

    public void setBalanceText(String balanceText) {
        this.balanceText = balanceText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public double getBalanceValue() {
        return balanceValue;
    }

    public void setBalanceValue(double balanceValue) {
        this.balanceValue = balanceValue;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }
}
