package com.welleto.locality;

/**
 * One service row of ManagerServices. Availability is the shown text, "Available" or
 * "Not Available".
 */
public class Service {

    private String serviceName;
    private String serviceAvailability;
    private String serviceJob;
    private String lcName;

    public Service(String sN, String sA, String sJ, String lN) {
        serviceName = sN;
        serviceAvailability = sA;
        serviceJob = sJ;
        lcName = lN;
    }

    public String getName() {
        return serviceName;
    }

    public String getAvailability() {
        return serviceAvailability;
    }

    public String getJob() {
        return serviceJob;
    }

    public String getLocality() {
        return lcName;
    }
}
