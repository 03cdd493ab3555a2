/*
 * Stand-in for the carrier's location API (com.sprintpcs.util), which no registry serves.
 * The real class asks the carrier's location server at the address set here; the stand-in
 * keeps the address and contacts nothing: the fix itself comes through the JSR-179 stand-in.
 */
package com.sprintpcs.util;

public class Location {

    private String serverAddress;
    private String serverPort;

    public void setServerIPAddress(String address) {
        serverAddress = address;
    }

    public void setServerIPPort(String port) {
        serverPort = port;
    }
}
