/*
 * Checks the app's entry points under Robolectric: the launcher intent for the package opens the
 * login screen with its login button shown, and every activity declared in the manifest can be
 * built through its lifecycle.
 */
package com.quamedor.xspa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsTheLoginScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quamedor.xspa");
        assertNotNull(launch);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(activity instanceof LoginActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.quamedor.xspa", PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // Each activity is built with a plain intent carrying no extras, and setup runs it
            // from create through resume.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup().get();
            assertNotNull(info.name, activity.getWindow().getDecorView());
        }
    }
}
