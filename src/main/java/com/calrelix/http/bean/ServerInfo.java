/*
 * Read-only holder of the server token, with a getter only.
 */
package com.calrelix.http.bean;

/**
 * Server details of the register answer: the token the device presents from then on.
 */
public class ServerInfo {

    private String serverToken;

    public String getServerToken() {
        return serverToken;
    }
}
