/*
 * Runs MainActivity end to end against StubServer. start serves a small dex and hot-fix JSON,
 * points http.proxyPort at the stub, builds the activity, waits for BugTool.HotFixChecker threads
 * and drains the main looper. The tests then inspect the FixData preference, the dex file and the
 * latest dialog.
 */
package com.zalvilor.mymusic.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalvilor.mymusic.MainActivity;
import com.zalvilor.mymusic.R;
import com.zalvilor.mymusic.stub.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start as README runs it: MainActivity against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class HotFixTest {
    /**
     * Set by start and stopped in stop, so every test must call start first or stop fails on a
     * null server.
     */
    HttpServer server;

    MainActivity start(String needFix) throws Exception {
        File dex = File.createTempFile("served", ".bin");
        Files.write(dex.toPath(), "dex of the fix".getBytes("UTF-8"));
        // Port 0 lets the system pick a free port.
        server = StubServer.start(0, dex.getPath(), "1.0", needFix, "修复了播放列表");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check runs on its own HotFixChecker thread, which is joined for up to 10 seconds;
        // one that has already finished is not listed and needs no wait.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BugTool.HotFixChecker) {
                thread.join(10000);
            }
        }
        // Runs whatever was posted to the main thread, such as showing the dialog, before the
        // assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void stop() {
        server.stop(0);
        System.setProperty("http.proxyPort", "9");
    }

    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void servedFixIsDownloadedAndRestartDialogShows() throws Exception {
        MainActivity activity = start("yes");
        String fixData = activity.getSharedPreferences("pms", Context.MODE_PRIVATE).getString("FixData", null);
        BugTool bugTool = new BugTool(activity);
        // The md5 in the stored FixData JSON must equal the MD5 of the file at dexPath, which
        // shows the served dex was saved there.
        assertEquals(new JSONObject(fixData).getString("md5"), bugTool.getDexMd5(bugTool.dexPath));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(text(dialog, R.id.dialogTextView2) + "\n" + text(dialog, R.id.dialogTextView1)
                + "\n[" + text(dialog, R.id.dialogButton1) + "]");
        assertEquals("热修复提示", text(dialog, R.id.dialogTextView2));
        assertEquals("应用程序有更改，请重启应用程序，更改日志：\n\n修复了播放列表", text(dialog, R.id.dialogTextView1));
        assertEquals("立即重启", text(dialog, R.id.dialogButton1));
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogButton2).getVisibility());
    }

    @Test
    public void noFixNeededDownloadsNothing() throws Exception {
        MainActivity activity = start("no");
        // With needFix "no" the FixData is still stored, but no dex is saved and no dialog is
        // shown.
        assertNotNull(activity.getSharedPreferences("pms", Context.MODE_PRIVATE).getString("FixData", null));
        assertFalse(new File(new BugTool(activity).dexPath).exists());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
