/*
 * Checks the app's entry path under Robolectric: the launcher intent resolves to MainActivity,
 * which after its delay starts StartActivity once and finishes, and StartActivity's two buttons
 * start NormalActivity and DrawLineActivity.
 */
package com.garlelix.qbot1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.garlelix.qbot1.Activitys.DrawLineActivity;
import com.garlelix.qbot1.Activitys.MainActivity;
import com.garlelix.qbot1.Activitys.NormalActivity;
import com.garlelix.qbot1.Activitys.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The launcher opens the splash, which gives way to the start menu and its screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSplashThenStartMenu() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The first resolved activity must be the splash, the same get(0) that Launch takes.
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // A real-time wait, after which idle runs whatever has become due on the main looper.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so the later null check sees only
        // starts made after this point.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Still not destroyed a second later: the splash opens the start menu once.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void startMenuOpensBothScreens() {
        StartActivity menu = Robolectric.buildActivity(StartActivity.class).setup().get();
        menu.findViewById(R.id.normal_btn).performClick();
        // Each read consumes the started intent, so the next read sees only the draw button's
        // start.
        assertEquals(NormalActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.draw_btn).performClick();
        assertEquals(DrawLineActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
