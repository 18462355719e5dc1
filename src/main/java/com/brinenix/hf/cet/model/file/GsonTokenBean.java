package com.brinenix.hf.cet.model.file;

import java.util.List;

/**
 * Gson bean of batchGetGeneralUploadAuth: one Qiniu upload grant per requested file, in the order
 * asked.
 */
public class GsonTokenBean {

    /**
     * Item i answers the i-th requested file. A shorter list leaves later files without a grant.
     */
    private List<ResultDataBean> resultData;

    public List<ResultDataBean> getResultData() {
        return resultData;
    }

    /**
     * Where a file goes: visitUrl + "/" + path is its address once uploaded with token.
     */
    public static class ResultDataBean {

        private String visitUrl;
        private String path;
        private String token;

        public String getVisitUrl() {
            return visitUrl;
        }

        public String getPath() {
            return path;
        }

        public String getToken() {
            return token;
        }
    }
}
