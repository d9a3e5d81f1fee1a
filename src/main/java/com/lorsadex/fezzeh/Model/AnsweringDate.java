/*
 * Gson-mapped record of one answering date slot, used both as the request body and as each
 * returned row of the getansweringdate endpoint. The only constructor sets just the user id. Every
 * other field holds its Java default (0, null or false) until a setter or Gson fills it.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringDate {
    int UserId;
    @SerializedName("answeringId")
    int AnsweringId;

    @SerializedName("answeringDate")
    String AnsweringDate;

    @SerializedName("answeringCount")
    int AnsweringCount;

    @SerializedName("answeringMaxTime")
    int AnsweringMaxTime;

    /**
     * The JSON keys "selectedcount" and "isselected" are all lowercase and must match the server
     * exactly.
     */
    @SerializedName("selectedcount")
    int Selectedcount;

    @SerializedName("description")
    String Description;

    /**
     * This is a primitive boolean, so a missing "status" key reads as false.
     */
    @SerializedName("status")
    boolean Status;

    @SerializedName("isselected")
    boolean Isselected;

    public AnsweringDate(int userId) {
        UserId = userId;
    }

    public int getAnsweringId() {
        return AnsweringId;
    }

    public void setAnsweringId(int answeringId) {
        AnsweringId = answeringId;
    }

    public String getAnsweringDate() {
        return AnsweringDate;
    }

    public void setAnsweringDate(String answeringDate) {
        AnsweringDate = answeringDate;
    }

    public int getAnsweringCount() {
        return AnsweringCount;
    }

    public void setAnsweringCount(int answeringCount) {
        AnsweringCount = answeringCount;
    }

    public int getAnsweringMaxTime() {
        return AnsweringMaxTime;
    }

    public void setAnsweringMaxTime(int answeringMaxTime) {
        AnsweringMaxTime = answeringMaxTime;
    }

    public int getSelectedcount() {
        return Selectedcount;
    }

    public void setSelectedcount(int selectedcount) {
        Selectedcount = selectedcount;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public boolean isStatus() {
        return Status;
    }

    public void setStatus(boolean status) {
        Status = status;
    }

    public boolean isIsselected() {
        return Isselected;
    }

    public void setIsselected(boolean isselected) {
        Isselected = isselected;
    }
}
