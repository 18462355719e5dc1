package com.brinenix.hf.cet.model.file;

/**
 * Gson bean of getGeneralUploadAuth: the Qiniu upload grant for one file.
 */
public class GsonSingleTokenBean {

    /**
     * Same shape as one item of GsonTokenBean's list. It is null when resultData is absent.
     */
    private GsonTokenBean.ResultDataBean resultData;

    public GsonTokenBean.ResultDataBean getResultData() {
        return resultData;
    }
}
