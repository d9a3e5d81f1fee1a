package com.lorsadex.fezzeh.Model;

/**
 * One entry of the users strip on the live exam screen.
 */
public class User {
    String Id;
    String Name;
    boolean Online;

    public User(String id, String name, boolean online) {
        Id = id;
        Name = name;
        Online = online;
    }

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public boolean isOnline() {
        return Online;
    }
}
