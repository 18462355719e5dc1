// Stand-in for yaoxiaowen download's FileInfo (com.yaoxiaowen.download).
package com.yaoxiaowen.download;

import java.io.Serializable;

/**
 * The outcome of one download, sent as the broadcast's "yaoxiaowen_download_extra".
 */
public class FileInfo implements Serializable {

    /** The file is complete at its path. */
    static final int DOWNLOAD_COMPLETE = 46;
    /** The download failed; nothing is left at the path. */
    static final int DOWNLOAD_ERROR = 47;

    private final int downloadStatus;

    FileInfo(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }
}
