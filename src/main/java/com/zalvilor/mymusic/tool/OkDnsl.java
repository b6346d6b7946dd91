/*
 * Resolves hostnames for OkHttp by first asking an HTTPDNS service over plain HTTP, then falling
 * back to the system resolver. lookup calls getIP, which sends a GET with the host as the "dn"
 * parameter. A network interceptor rewrites Cache-Control, so answers are cached on external
 * storage for ten minutes. Only the first address of a semicolon-separated answer is used.
 */
package com.zalvilor.mymusic.tool;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkDnsl implements Dns {
    /**
     * 先尝试HTTPDNS，失败或无结果时使用系统DNS
     */
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            String ip = getIP(hostname);
            if (ip != null) {
                // An answer that is not a literal address makes getByName resolve it through the
                // system; any exception, including a failed HTTPDNS call, ends in the system
                // resolver.
                return Arrays.asList(InetAddress.getByName(ip));
            }
        } catch (Exception e) {
            return Dns.SYSTEM.lookup(hostname);
        }
        return Dns.SYSTEM.lookup(hostname);
    }
    private String getIP(String host) throws IOException {
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("http")
                .host("119.29.29.29")//腾讯云
                .addPathSegment("d")
                .addQueryParameter("dn", host)
                .build();

        Request request = new Request.Builder()
                .url(httpUrl)
                .get()
                .build();
        //同步请求，获取ip;分割,取第一个ip
        String resp = getHTTPDnsClient().newCall(request).execute().body().string();
        if (resp.indexOf(";") != -1) {
            resp = resp.split(";")[0];
        }
        // An empty body gives null, so lookup falls back to system DNS.
        return (resp == null || resp.equals("")) ? null : resp;
    }
    public OkHttpClient getHTTPDnsClient() {
        // A new client and Cache are built on every lookup, all pointing at the same directory and
        // its 5 MB limit.
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(new CacheHeaderInterceptor()).cache(new Cache(
                        new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PMSLLM",
                                "httpdns"), 5 * 1024 * 1024))
                .build();
    }

    class CacheHeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Response originalResponse = chain.proceed(originalRequest);
            // Overrides whatever the server sent, so each answer is cached for 600 seconds and
            // repeated lookups within ten minutes can come from disk.
            return originalResponse.newBuilder()
                    .header("Cache-Control", "max-age=600")
                    .build();
        }
    }
}
