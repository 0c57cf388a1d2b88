/*
 * Plain holder for one download's status, reason, local path and URL.
 */
package com.calrelix.emdm.pcpchild.versionnew;

public class Result {
    int status;
    int reason;
    String path;
    String url;
}
