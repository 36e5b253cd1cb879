/*
 * Stand-in for the SmartLink library's module (see ISmartLinker): the MAC and IP that a module
 * answered with.
 */
package com.hiflying.smartlink;

public class SmartLinkedModule {

    private String mac;
    private String ip;

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }
}
