package com.brinenix.hf.cet.helper.comm;

/**
 * Upload progress.
 */
public interface ProgressCallback {

    /**
     * @param percent from 0 to 1
     */
    void onProgress(float percent);
}
