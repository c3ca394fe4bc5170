package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static void assertPermissionDialog(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        System.out.println(activity.getLocalClassName() + ": " + message);
        assertTrue(message.contains("storage access"));
    }

    @Test
    public void programShowsPermissionNotice() {
        assertPermissionDialog(MainActivity.class);
    }

    @Test
    public void otherScreenShowsPermissionNotice() {
        assertPermissionDialog(com.selrenia.savetogameextractor.MainActivity.class);
    }
}
