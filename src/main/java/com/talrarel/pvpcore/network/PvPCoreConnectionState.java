/*
 * Names the network connection phases, including authentication and error.
 */
package com.talrarel.pvpcore.network;

public enum PvPCoreConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED_PUBLIC,
    AUTHENTICATING_VIEW,
    AUTHENTICATED_VIEWER,
    CONNECTION_ERROR
}
