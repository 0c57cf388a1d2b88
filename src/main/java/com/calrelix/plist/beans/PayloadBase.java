package com.calrelix.plist.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of every policy payload. "PayloadType" names the setting that applies it.
 */
public class PayloadBase {

    @SerializedName("PayloadType")
    private String payloadType;

    public String getPayloadType() {
        return payloadType;
    }
}
