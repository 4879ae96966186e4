package com.welleto.locality;

/**
 * One locality row of LocalSelect: its name and address, and the user who may ask to join it.
 */
public class Locality {

    private String lcName;
    private String lcAddress;
    private String userId;
    private String userName;

    public Locality(String name, String address, String uId, String uName) {
        lcName = name;
        lcAddress = address;
        userId = uId;
        userName = uName;
    }

    public String getName() {
        return lcName;
    }

    public String getAddress() {
        return lcAddress;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
