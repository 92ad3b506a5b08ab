package com.nordeto.innaalbumtop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, the Android host here, outside the default test run:
 * `mvn -B test -Dtest=AlbumScreensRun`. Launches each album screen that the launcher lists, prints
 * its tracks, taps the first one and prints what dialog 2 shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensRun {
    @Test
    public void run() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = AlbumScreensTest.launch(screen);
            System.out.println("== " + activity.getTitle());
            for (String title : AlbumScreensTest.titles(activity)) System.out.println("  " + title);
            System.out.println("  [tap " + AlbumScreensTest.titles(activity).get(0) + "]");
            System.out.println("  " + AlbumScreensTest.tapTrack(activity, 0).replace("\n", "\n  "));
        }
    }
}
