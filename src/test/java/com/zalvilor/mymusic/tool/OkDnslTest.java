/*
 * Tests OkDnsl lookups through the stub's /d endpoint and its fallback to system DNS.
 */
package com.zalvilor.mymusic.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalvilor.mymusic.stub.StubServer;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkDnslTest {
    HttpServer server;

    @Before
    public void startStub() throws Exception {
        File dex = File.createTempFile("served", ".bin");
        // Only the DNS record matters here; the dex, version and fix arguments just satisfy start.
        server = StubServer.start(0, dex.getPath(), "1.0", "no", "", "music.example=10.1.2.3;10.1.2.4");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stopStub() {
        server.stop(0);
        System.setProperty("http.proxyPort", "9");
    }

    @Test
    public void httpDnsGivesFirstAddress() throws Exception {
        List<InetAddress> addresses = new OkDnsl().lookup("music.example");
        assertEquals(1, addresses.size());
        assertEquals("10.1.2.3", addresses.get(0).getHostAddress());
    }

    @Test
    public void emptyAnswerFallsBackToSystemDns() throws Exception {
        // The stub has no record for localhost and sends an empty body, so the system resolver
        // must answer.
        assertTrue(new OkDnsl().lookup("localhost").get(0).isLoopbackAddress());
    }

    @Test
    public void unreachableHttpDnsFallsBackToSystemDns() throws Exception {
        // Stopping the stub first makes the HTTP request fail; lookup must still answer instead of
        // throwing.
        server.stop(0);
        assertTrue(new OkDnsl().lookup("localhost").get(0).isLoopbackAddress());
    }
}
