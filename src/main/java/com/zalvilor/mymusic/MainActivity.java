/*
 * Starts the app's hot-fix check on creation by passing this activity to BugTool and calling
 * needFix.
 */
package com.zalvilor.mymusic;

import android.app.Activity;
import android.os.Bundle;

import com.zalvilor.mymusic.tool.BugTool;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new BugTool(this).needFix();
    }
}
