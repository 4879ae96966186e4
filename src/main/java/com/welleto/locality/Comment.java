/*
 * Holds a name and a description, set once in the constructor, for one row of the comments list.
 */
package com.welleto.locality;

public class Comment {

    private String mName;
    private String mDesc;

    public Comment(String name, String desc) {
        mName = name;
        mDesc = desc;
    }

    public String getName() {
        return mName;
    }

    public String getDesc() {
        return mDesc;
    }
}
