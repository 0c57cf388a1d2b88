/*
 * Plain holder for one download id, with no behaviour.
 */
package com.calrelix.emdm.pcpchild.version;

public class InstallResult {
    public long mDownloadId;
}
