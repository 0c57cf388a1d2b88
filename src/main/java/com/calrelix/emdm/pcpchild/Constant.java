/*
 * Holds two shared strings: a close-keyguard intent action and an app package name.
 */
package com.calrelix.emdm.pcpchild;

public final class Constant {
    public static final String ACTION_CLOSE_KEYGUARD = "pcp.action.close.keyguard";
    public static final String HEJIAOYU_PACAKGE = "com.linkage.mobile72.js";
}
