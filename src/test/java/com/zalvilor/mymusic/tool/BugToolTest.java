/*
 * Checks BugTool's getDexMd5 and copyFile on small UTF-8 files written into the tool's storageDir.
 */
package com.zalvilor.mymusic.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BugToolTest {
    BugTool bugTool = new BugTool(RuntimeEnvironment.getApplication());

    /**
     * Writes UTF-8 text under storageDir, replacing any file of that name, and returns the file so
     * a test can use its path.
     */
    File write(String name, String text) throws Exception {
        File file = new File(bugTool.storageDir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void dexMd5IsHexOfFileOrEmpty() throws Exception {
        // Expects the lowercase hex MD5 of the five UTF-8 bytes of hello.
        assertEquals("5d41402abc4b2a76b9719d911017c592", bugTool.getDexMd5(write("a.bin", "hello").getPath()));
        assertEquals("", bugTool.getDexMd5(bugTool.storageDir + "missing.bin"));
    }

    @Test
    public void copyFileCopiesReplacesAndSkipsMissingSource() throws Exception {
        String target = bugTool.storageDir + "b.bin";
        bugTool.copyFile(write("a.bin", "hello").getPath(), target);
        assertEquals("hello", new String(Files.readAllBytes(new File(target).toPath()), "UTF-8"));
        // Copying the two-byte hi over the five-byte hello must truncate the target, so it reads
        // hi and not hillo.
        bugTool.copyFile(write("a.bin", "hi").getPath(), target);
        assertEquals("hi", new String(Files.readAllBytes(new File(target).toPath()), "UTF-8"));
        // A missing source must leave the target uncreated and must not throw.
        bugTool.copyFile(bugTool.storageDir + "missing.bin", bugTool.storageDir + "c.bin");
        assertFalse(new File(bugTool.storageDir, "c.bin").exists());
    }
}
