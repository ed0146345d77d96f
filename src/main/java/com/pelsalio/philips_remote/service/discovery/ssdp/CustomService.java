package com.pelsalio.philips_remote.service.discovery.ssdp;

/**
 * One service of a device description's serviceList.
 */
public class CustomService {
    public String serviceType;
    public String serviceId;
    public String SCPDURL;
    public String controlURL;
    public String eventSubURL;
}
