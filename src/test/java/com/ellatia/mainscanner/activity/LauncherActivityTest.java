/*
 * Launches the app through its launcher activity and checks that the launcher hands over to
 * MainActivity and closes itself. The test then builds MainActivity from the intent the launcher
 * recorded, and checks that it shows the root folder of the tree in AppGlobals, empty. Finally it
 * draws the whole window into a bitmap and saves it as a PNG.
 */
package com.ellatia.mainscanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.fm.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import app.data.AppGlobals;

/**
 * Starts the app from its launcher as a user does, and writes a PNG of the screen it shows
 * (target/start-screen.png, or the path in the system property start.png).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void resetState() {
        // The tree is static, so it is cleared here; otherwise the non-null check after the launch
        // could pass on a tree left by another test.
        AppGlobals.rootNode = null;
    }

    // A phone's density, at which the buttons' words read
    @Test
    @Config(qualifiers = "xxhdpi")
    public void launcherOpensMainActivityOnRootFolder() throws Exception {
        // setup() runs the launcher through create, start and resume. Robolectric records any
        // activity it starts instead of opening it.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("app_launch_sub_state"));
        assertTrue(launcher.isFinishing());

        // MainActivity is built from the very intent the launcher sent, so it sees the same
        // extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertNotNull(AppGlobals.rootNode);
        assertEquals(AppGlobals.rootNode, main.currentNode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_empty_hint).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_new_scan).getVisibility());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(AppGlobals.rootNode.folder.name, toolbar.getTitle().toString());

        View screen = main.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on setup() having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The system property overrides the default path, and a relative path resolves against the
        // working directory.
        File png = new File(System.getProperty("start.png", "target/start-screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen written to " + png);
    }
}
