package com.calrelix.plist.beans;

/**
 * What the device reports at check-in: the command it is answering (null when none) and its
 * status, e.g. "Idle" or "Acknowledged".
 */
public class CommandStatusMsg {

    private String mCommandUuid;
    private String mStatus;

    public CommandStatusMsg(String pCommandUuid, String pStatus) {
        mCommandUuid = pCommandUuid;
        mStatus = pStatus;
    }

    public String getCommandUuid() {
        return mCommandUuid;
    }

    public String getStatus() {
        return mStatus;
    }
}
