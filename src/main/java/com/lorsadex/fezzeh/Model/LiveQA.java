/*
 * Gson-mapped schedule for a live Q&A: whether it is closed today, with a message, holiday dates,
 * start and end times, and an address. Every value is kept exactly as the JSON sends it, with
 * getters and setters for each.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveQA {
    @SerializedName("isClosedToday")
    boolean IsClosedToday;

    @SerializedName("closedMsg")
    String ClosedMsg;

    /**
     * One raw string. It is not split into dates here.
     */
    @SerializedName("holidayDates")
    String HolidayDates;

    /**
     * StartTime and EndTime are strings. Nothing here parses or orders them.
     */
    @SerializedName("startTime")
    String StartTime;

    @SerializedName("endTime")
    String EndTime;

    @SerializedName("addressAdobe")
    String AddressAdobe;

    public boolean isClosedToday() {
        return IsClosedToday;
    }

    public void setClosedToday(boolean closedToday) {
        IsClosedToday = closedToday;
    }

    public String getClosedMsg() {
        return ClosedMsg;
    }

    public void setClosedMsg(String closedMsg) {
        ClosedMsg = closedMsg;
    }

    public String getHolidayDates() {
        return HolidayDates;
    }

    public void setHolidayDates(String holidayDates) {
        HolidayDates = holidayDates;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public String getAddressAdobe() {
        return AddressAdobe;
    }

    public void setAddressAdobe(String addressAdobe) {
        AddressAdobe = addressAdobe;
    }
}
