package com.lorsadex.fezzeh.Model;

/**
 * Plain, unannotated holder that copies the eight AnsweringDate values into public fields.
 */
public class AnsweringDateList {
    public int AnsweringId;
    public String AnsweringDate;
    public int AnsweringCount;
    public int AnsweringMaxTime;
    public int Selectedcount;
    public String Description;
    public boolean Status;
    public boolean Isselected;
    /**
     * IsEntering is not a constructor argument and always starts false; code holding the object
     * sets it.
     */
    public boolean IsEntering = false;

    public AnsweringDateList(int answeringId, String answeringDate, int answeringCount, int answeringMaxTime, int selectedcount, String description, boolean status, boolean isselected) {
        AnsweringId = answeringId;
        AnsweringDate = answeringDate;
        AnsweringCount = answeringCount;
        AnsweringMaxTime = answeringMaxTime;
        Selectedcount = selectedcount;
        Description = description;
        Status = status;
        Isselected = isselected;
    }
}
