package com.dorlavia.dvr;

/**
 * What the app is connected to.
 */
public class ConnectionState {
    /** The connected camera's address, or null while none is connected. */
    public static volatile String currentDevice = null;
}
