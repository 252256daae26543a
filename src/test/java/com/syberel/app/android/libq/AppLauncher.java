/*
 * Tests get their MainActivity from launch(), which returns it even when the 30-second wait runs
 * out, so a stalled download shows up as a null last URL in the caller's asserts.
 */
package com.syberel.app.android.libq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android's launcher does and runs its main looper until the page or an error shows. */
final class AppLauncher {

    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        long deadline = System.currentTimeMillis() + 30000;
        // Any toast that ShadowToast still holds from an earlier launch ends this loop at once,
        // which is why relaunching tests reset it first. The sleep lets background work advance,
        // and idle() then runs the Runnables posted with runOnUiThread.
        while (shadowOf(activity.m_webView).getLastLoadedUrl() == null && ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
