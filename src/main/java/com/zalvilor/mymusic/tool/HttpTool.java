/*
 * Fetches a URL with a plain GET and returns the response body as a string, resolving host names
 * through OkDnsl.
 */
package com.zalvilor.mymusic.tool;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpTool {
    public static String getHtml(String url) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(new OkDnsl())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        return client.newCall(request).execute().body().string();
    }
}
