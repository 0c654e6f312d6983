/*
 * Finds the activity the launcher intent resolves to, builds it through setup(), waits 2.5 s of
 * real time and runs the main looper. If that activity started another, it builds that one with
 * the intent it sent, then prints the shown activity's name and the text of its visible views.
 */
package com.garlelix.qbot1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test: starts the app under Robolectric as a phone's launcher
 * does, lets the splash's 2 s pass and prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if no activity answers the launcher intent.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo.name;
        Activity shown = start(name, intent);
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            shown = start(next.getComponent().getClassName(), next);
        }
        System.out.println("Showing " + shown.getClass().getSimpleName());
        // print skips a view that is not VISIBLE together with all its children; Buttons are
        // TextViews, so their labels print too.
        print(shown.getWindow().getDecorView());
    }

    private static Activity start(String name, Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
