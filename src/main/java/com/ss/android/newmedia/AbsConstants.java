package com.ss.android.newmedia;

/**
 * Constants shared by the newmedia apps. Every server URL is built on getApiHost().
 */
public class AbsConstants {

    /**
     * The API server: the "ss.api_host" setting (a system property), else the product host.
     */
    public static String getApiHost() {
        return System.getProperty("ss.api_host", "http://api.gallery.example");
    }
}
