/*
 * Gson data model for a schedule record. @SerializedName maps each private field to a JSON key,
 * and @Expose marks it, so a Gson instance built to require @Expose still reads and writes it. The
 * record holds an active flag, an id, a date kept both as text and as a Date, two groups of fields
 * suffixed 1 and 2, and a wallet value, all of which except the flag and the Date are plain
 * strings. The no-argument constructor gives Gson an empty instance to fill, while the two full
 * constructors differ only in whether scheduleId is set.
 */
package com.cyvolia.utracdriver.driver.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Schedule {

    /**
     * The JSON key "active" differs from the field name isActive, so the annotation is what links
     * them.
     */
    @SerializedName("active")
    @Expose
    private boolean isActive;
    public boolean isActive() {
        return isActive;
    }
    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * How this Date is read from JSON depends on the date settings of the Gson instance in use.
     */
    @SerializedName("scheduleDate2")
    @Expose
    private java.util.Date scheduleDate2;

    public java.util.Date getScheduleDate2() {
        return scheduleDate2;
    }
    public void setScheduleDate2(java.util.Date scheduleDate2) {
        this.scheduleDate2 = scheduleDate2;
    }

    @SerializedName("scheduleId")
    @Expose
    private String scheduleId;

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Used when an empty instance is wanted and every value is set afterwards through the setters
     * or by Gson.
     */
    public Schedule() {
        super();
    }

    /**
     * This constructor leaves scheduleId null. Use the next one when the id is already known.
     */
    public Schedule(
            String scheduleDate,
            Date scheduleDate2,
            String city1,
            String time_from1,
            String time_to1,
            String day_leaving1,
            String time_leaving1,
            String city2,
            String time_from2,
            String time_to2,
            String day_leaving2,
            String time_leaving2,
            String wallet) {
        super();
        this.scheduleDate = scheduleDate;
        this.city1 = city1;
        this.time_from1 = time_from1;
        this.time_to1 = time_to1;
        this.day_leaving1 = day_leaving1;
        this.time_leaving1 = time_leaving1;
        this.city2 = city2;
        this.time_from2 = time_from2;
        this.time_to2 = time_to2;
        this.day_leaving2 = day_leaving2;
        this.time_leaving2 = time_leaving2;
        this.scheduleDate2 = scheduleDate2;
        this.wallet = wallet;
    }

    /**
     * Same as the constructor above, plus scheduleId as the third argument. Callers pass arguments
     * by position, so swapping two String arguments compiles without error.
     */
    public Schedule(
            String scheduleDate,
            Date scheduleDate2,
            String scheduleId,
            String city1,
            String time_from1,
            String time_to1,
            String day_leaving1,
            String time_leaving1,
            String city2,
            String time_from2,
            String time_to2,
            String day_leaving2,
            String time_leaving2,
            String wallet) {
        super();
        this.scheduleDate = scheduleDate;
        this.scheduleDate2 = scheduleDate2;
        this.scheduleId = scheduleId;
        this.city1 = city1;
        this.time_from1 = time_from1;
        this.time_to1 = time_to1;
        this.day_leaving1 = day_leaving1;
        this.time_leaving1 = time_leaving1;
        this.city2 = city2;
        this.time_from2 = time_from2;
        this.time_to2 = time_to2;
        this.day_leaving2 = day_leaving2;
        this.time_leaving2 = time_leaving2;
        this.wallet = wallet;
    }

    /**
     * scheduleDate is a separate string beside scheduleDate2, and nothing in this class keeps the
     * two in agreement.
     */
    @SerializedName("scheduleDate")
    @Expose
    private String scheduleDate;

    public String getScheduleDate() {
        return scheduleDate;
    }
    public void setScheduleDate(String scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    @SerializedName("city1")
    @Expose
    private String city1;

    public String getCity1() {
        return city1;
    }
    public void setCity1(String city1) {this.city1 = city1;}

    /**
     * This field and time_to1 hold times as free text, and this class never parses or checks them.
     */
    @SerializedName("time_from1")
    @Expose
    private String time_from1;

    public String getTime_from1() {return time_from1;}
    public void setTime_from1(String time_from1) {this.time_from1 = time_from1;}

    @SerializedName("time_to1")
    @Expose
    private String time_to1;

    public String getTime_to1() {return time_to1;}
    public void setTime_to1(String time_to1) {this.time_to1 = time_to1;}

    @SerializedName("day_leaving1")
    @Expose
    private String day_leaving1;

    public String getDay_leaving1() {return day_leaving1;}
    public void setDay_leaving1(String day_leaving1) {this.day_leaving1 = day_leaving1;}

    @SerializedName("time_leaving1")
    @Expose
    private String time_leaving1;

    public String getTime_leaving1() {return time_leaving1;}
    public void setTime_leaving1(String time_leaving1) {this.time_leaving1 = time_leaving1;}

    /**
     * The fields suffixed 2 repeat the layout of those suffixed 1: city, time_from, time_to,
     * day_leaving and time_leaving.
     */
    @SerializedName("city2")
    @Expose
    private String city2;

    public String getCity2() {return city2;}
    public void setCity2(String city2) {this.city2 = city2;}

    @SerializedName("time_from2")
    @Expose
    private String time_from2;

    public String getTime_from2() {return time_from2;}
    public void setTime_from2(String time_from2) {this.time_from2 = time_from2;}

    @SerializedName("time_to2")
    @Expose
    private String time_to2;

    public String getTime_to2() {return time_to2;}
    public void setTime_to2(String time_to2) {this.time_to2 = time_to2;}

    @SerializedName("day_leaving2")
    @Expose
    private String day_leaving2;

    public String getDay_leaving2() {return day_leaving2;}
    public void setDay_leaving2(String day_leaving2) {this.day_leaving2 = day_leaving2;}

    @SerializedName("time_leaving2")
    @Expose
    private String time_leaving2;

    public String getTime_leaving2() {return time_leaving2;}
    public void setTime_leaving2(String time_leaving2) {this.time_leaving2 = time_leaving2;}

    /**
     * The wallet value is kept as a string and is never converted here.
     */
    @SerializedName("wallet")
    @Expose
    private String wallet;

    public void setWallet(String wallet){this.wallet = wallet;}
    public String getWallet(){return wallet;}
}
