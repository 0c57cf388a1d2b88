/*
 * One-method callback that receives each Bean to upload.
 */
package com.calrelix.emdm.pcpchild;

import com.calrelix.emdm.pcp.bean.Bean;

/**
 * Implemented by PcpService: monitors hand it what should go to the server.
 */
public interface PcpUploadCallback {
    void onUpload(Bean bean);
}
