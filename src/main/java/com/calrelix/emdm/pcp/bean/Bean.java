/*
 * Base upload record: a fixed type string plus toJson, which Gson builds from the fields of the
 * runtime subclass.
 */
package com.calrelix.emdm.pcp.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * One upload for the MDM server's /child/v2/upload: getType() is sent as "type" and the bean's
 * JSON as "content". Serializable so it can travel in an Intent extra (ACTION_UPLOAD_NEW_TASK).
 */
public class Bean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Private and final, but Gson still serialises it, so "type" also appears inside the JSON
     * content.
     */
    private final String type;

    public Bean(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String toJson() {
        // Static fields such as serialVersionUID are left out by Gson.
        return new Gson().toJson(this);
    }
}
