/*
 * Holds a single integer connection status, fixed at construction and read back through its
 * getter.
 */
package com.calrelix.emdm.pcpchild;

public class EventPushStatus {
    private int mConnectStatus;

    public EventPushStatus(int connectStatus) {
        mConnectStatus = connectStatus;
    }

    public int getConnectStatus() {
        return mConnectStatus;
    }
}
