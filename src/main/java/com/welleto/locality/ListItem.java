/*
 * Carries one list entry of one of two kinds: a service (name, availability, phone number, job and
 * optionally locality) or a person (name, address, id). The constructor chosen decides which group
 * of fields is filled, and the other group stays null.
 */
package com.welleto.locality;

public class ListItem {

    /**
     * These service fields are set by the four- and five-argument constructors and are null on
     * person items.
     */
    private String serviceName;
    private String serviceAvailablity;
    private String serviceNum;
    private String lcName;
    private String serviceJob;

    /**
     * These person fields are set only by the three-argument constructor and are null on service
     * items.
     */
    private String psName;
    private String psAdd;
    private String psId;

    public ListItem(String sN, String sA, String sNm, String sJ) {
        serviceName = sN;
        serviceAvailablity = sA;
        serviceNum = sNm;
        serviceJob = sJ;
    }

    public ListItem(String l, String a, String i) {
        psName = l;
        psAdd = a;
        psId = i;
    }

    /**
     * This is the four-argument form plus the locality name, and it is the only constructor that
     * sets lcName.
     */
    public ListItem(String sN, String sA, String sNm, String sJ, String lN) {
        serviceName = sN;
        serviceAvailablity = sA;
        serviceNum = sNm;
        serviceJob = sJ;
        lcName = lN;

    }
    public String getSvName() {
        return serviceName;
    }

    public String getSvAv() {
        return serviceAvailablity;
    }

    public String getNum() {return serviceNum;}

    public String getLocality() {return lcName;}

    public String getJob() {return serviceJob;}

    public String getPsId() {return psId;}

    public String getPsName() {
        return psName;
    }

    public String getPsAdd() {
        return psAdd;
    }

}
