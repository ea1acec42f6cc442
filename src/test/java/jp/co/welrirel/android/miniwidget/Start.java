/*
 * Launches the manifest's launcher activity under Robolectric and prints its visible text views,
 * so the screen can be read without a device. launch resolves the launch intent to a class and
 * drives the activity through setup and visible. print then walks the content view tree depth
 * first, one line per TextView.
 */
package jp.co.welrirel.android.miniwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the launcher does, from the manifest's MAIN/LAUNCHER
 * activity, and prints what its screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry, so the test follows whatever
        // activity the manifest names rather than a fixed class; it returns null if none is
        // declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is handed on so the activity receives it from getIntent, as it would
        // from the launcher.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        System.out.println("== " + activity.getTitle() + " (" + cls.getSimpleName() + ") ==");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), activity.getResources());
    }

    /**
     * Returns at once for a view that is not VISIBLE, before its children are reached, so a hidden
     * group hides its whole subtree from the output.
     */
    private static void print(View view, Resources res) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // A view without an id prints no id part; getResourceEntryName gives the bare name,
            // e.g. title_txt for R.id.title_txt.
            String id = view.getId() == View.NO_ID ? "" : " " + res.getResourceEntryName(view.getId());
            System.out.println("[" + view.getClass().getSimpleName() + id + "] " + ((TextView) view).getText());
        }
        // Buttons are TextViews but not groups, so each prints once and recursion stops there.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), res);
            }
        }
    }
}
