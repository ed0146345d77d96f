/* Stand-in for the networktools library (not served by any registry): a subnet-scan result, fields only. */
package com.stealthcopter.networktools.subnet;

public class Device {
    public String ip;
    public String hostname;
}
