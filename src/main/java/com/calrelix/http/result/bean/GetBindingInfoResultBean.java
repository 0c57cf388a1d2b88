package com.calrelix.http.result.bean;

/**
 * Answer of the binding info: whether the device is bound, and to which parent.
 */
public class GetBindingInfoResultBean extends ResultBean {

    private boolean isBinding;
    private String alias;
    private String account;
    private int parentType;

    public boolean isBinding() {
        return isBinding;
    }

    public String getAlias() {
        return alias;
    }

    public String getAccount() {
        return account;
    }

    public int getParentType() {
        return parentType;
    }

    @Override
    public String toString() {
        return "GetBindingInfoResultBean{isBinding=" + isBinding + ", alias=" + alias + ", account="
                + account + ", parentType=" + parentType + "}";
    }
}
