/*
 * Plain data holder for one contact.
 */
package com.calrelix.emdm.pcp.bean;

/**
 * An allowed contact: name, phone number and whether it is an emergency contact.
 */
public class ContactBean {

    public String name;
    public String phone;
    /**
     * Always false after construction; only a later assignment sets it.
     */
    public boolean isEmergency;

    public ContactBean(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }
}
