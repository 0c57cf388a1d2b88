package com.calrelix.http.result.bean;

/**
 * Fields every server answer carries: errorCode (0 = ok) and a description.
 */
public class ResultBean {

    private int errorCode;
    private String description;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int pErrorCode) {
        errorCode = pErrorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String pDescription) {
        description = pDescription;
    }
}
