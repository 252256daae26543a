/*
 * Runs one launch against the local file server and prints what a user would see: the title, the
 * latest toast, the loaded URL with that page's source, and the sorted files-directory listing.
 * The server is stopped in finally even if the launch throws.
 */
package com.syberel.app.android.libq;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The app's start (mvn -q test -Dtest=LaunchApp): launches it against the content server's stand-in and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        ContentServer.start();
        try {
            MainActivity activity = AppLauncher.launch();
            System.out.println("Title: " + activity.getTitle());
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            String url = shadowOf(activity.m_webView).getLastLoadedUrl();
            System.out.println("WebView: " + url);
            // The URL stays null when the download failed or the wait ran out, so there is no page
            // to print.
            if (url != null) {
                System.out.println(new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath())));
            }
            String[] files = activity.getFilesDir().list();
            // File.list() gives no fixed order, so sorting keeps the printed listing stable
            // between runs.
            Arrays.sort(files);
            System.out.println("Files dir: " + String.join(", ", files));
        } finally {
            ContentServer.stop();
        }
    }
}
