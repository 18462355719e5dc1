/*
 * Base URLs for the REST API and the H5 pages, with pre-release and production variants. The
 * fields are not final, and RetrofitManager.getApi reads BASE_URL on each call.
 */
package com.brinenix.hf.cet.net;

public class NetConst {
    public static String BASE_URL = "https://admin.app.example/";
    public static String BASE_URL_PRE = "https://api-pre.staging.example/";
    public static String BASE_URL_PRODUCT = "https://admin.app.example/";

    public static String BASE_H5_URL = "https://m.app.example";
    public static String BASE_H5_URL_PRE = "https://m-pre.staging.example";
    public static String BASE_H5_URL_PRODUCT = "https://m.app.example";
}
