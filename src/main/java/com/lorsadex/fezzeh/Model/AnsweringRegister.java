/*
 * Plain holder set once by its constructor; its three fields are package-private and have no
 * getters.
 */
package com.lorsadex.fezzeh.Model;

public class AnsweringRegister {
    int AnsweringId;
    int UserId;
    String FullName;

    public AnsweringRegister(int answeringId, int userId, String fullName) {
        AnsweringId = answeringId;
        UserId = userId;
        FullName = fullName;
    }

}
