/*
 * Checks the app's jobs end to end. Every test first starts the file server on localhost:8000,
 * which rebuilds biblioteca.db from the SQL script, and then launches MainActivity through
 * AppLauncher. The tests then read what the launch left behind: preferences, files in the files
 * directory, the WebView's last URL, toasts, and the state of the DBDataHandler and TaskManager
 * singletons. Those singletons are rebound to each new activity in onCreate, so a test that
 * launches twice queries the latest one.
 */
package com.syberel.app.android.libq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.syberel.app.android.libq.DBHandlers.DBDataHandler;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** One test a job of ../shared/jobs.md, each through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    @Before
    public void startServer() throws Exception {
        // A fresh start also undoes any change a test made to the served database file, which j2
        // relies on.
        ContentServer.start();
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * This builds the same URI that downloadOperationCompleted loads, so a match shows that the
     * completion callback ran.
     */
    static String indexUrl(MainActivity _activity) {
        return Uri.fromFile(_activity.getFileStreamPath("index.html")).toString();
    }

    static String read(File _file) throws Exception {
        return new String(Files.readAllBytes(_file.toPath()), "UTF-8");
    }

    static SQLiteDatabase database(MainActivity _activity) {
        // The database is opened read-write so that j5 can add a pending image row behind the
        // app's back.
        return SQLiteDatabase.openDatabase(_activity.getFileStreamPath("biblioteca.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Test
    public void j1FirstStartDownloadsTheLibraryAndShowsIndex() throws Exception {
        MainActivity activity = AppLauncher.launch();

        SharedPreferences preferences = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // The flag is stored as the string "true", not as a boolean.
        assertEquals("true", preferences.getString("DB_DOWNLOADED", null));
        SQLiteDatabase db = database(activity);
        // The productSearch name in sqlite_master shows that the search table exists after
        // download, and moveToFirst is true only if that row is found.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[] { "productSearch" });
        assertTrue(cursor.moveToFirst());
        cursor.close();
        db.close();
        assertEquals(indexUrl(activity), shadowOf(activity.m_webView).getLastLoadedUrl());
    }

    @Test
    public void j2DownloadFailureLeavesNoDatabaseAndTellsTheUser() throws Exception {
        // With no server listening, the download cannot connect, so only the failure path can run.
        ContentServer.stop();
        MainActivity activity = AppLauncher.launch();

        // MainActivity passes a Spanish message to translate, and the test expects the English
        // text to reach the toast.
        assertEquals("Error downloading information", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getFileStreamPath("biblioteca.db").exists());
        assertNull(shadowOf(activity.m_webView).getLastLoadedUrl());

        // A body that is not a database fails the same way, and the next start downloads again.
        ContentServer.start();
        // The server now returns HTML with status 200, so the download succeeds at the HTTP level
        // but the body is not a SQLite file.
        Files.write(new File("stubs/www/biblioteca.db").toPath(), "<html>Sign in</html>".getBytes());
        // Without a reset, the first toast would end AppLauncher's wait before this launch could
        // fail.
        ShadowToast.reset();
        activity = AppLauncher.launch();
        assertEquals("Error downloading information", ShadowToast.getTextOfLatestToast());
        // The default "false" makes an absent key pass as well, so either a reset or an unset flag
        // leaves the next start free to download.
        assertEquals("false", activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("DB_DOWNLOADED", "false"));
        ContentServer.stop();
        // Restarting rebuilds the real biblioteca.db over the HTML body written above.
        ContentServer.start();
        ShadowToast.reset();
        activity = AppLauncher.launch();
        assertEquals(indexUrl(activity), shadowOf(activity.m_webView).getLastLoadedUrl());
    }

    @Test
    public void j3LaterStartDownloadsNothingAndShowsIndex() throws Exception {
        // The first launch downloads the database. After the server stops, a second launch that
        // tried to download would fail with a toast.
        AppLauncher.launch();
        ContentServer.stop();
        MainActivity activity = AppLauncher.launch();

        assertNull(ShadowToast.getLatestToast());
        assertTrue(activity.getFileStreamPath("biblioteca.db").exists());
        assertEquals(indexUrl(activity), shadowOf(activity.m_webView).getLastLoadedUrl());
    }

    @Test
    public void j4InstallsAssetsAndPagesWithoutOverwriting() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String name : new String[] { "index.html", "basscss.min.css" }) {
            // Both files are pre-written with "kept" to check that installation skips names that
            // already exist.
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write("kept".getBytes());
            out.close();
        }
        MainActivity activity = AppLauncher.launch();

        List<String> names = Arrays.asList("basscss.min.css", "logosqm.jpg", "img_atras.png", "img_buscar.png", "img_home.png",
                "verdesordenesnutricionales.png", "verfasefenologica.png", "icon-password.png", "icon-user.png", "SQM_full.jpg",
                "arrow_right.png", "icon-info.png", "elementq.svg", "icon-product.png", "icon-cultivo.png", "arrow_down.png",
                "arrow_up.png", "index.html", "product.html", "crop.html", "program.html", "search.html");
        for (String name : names) {
            // File.length() is 0 for a file that does not exist, so this also checks that each
            // asset or page was written.
            assertTrue(name, activity.getFileStreamPath(name).length() > 0);
        }
        assertEquals("kept", read(activity.getFileStreamPath("index.html")));
        assertEquals("kept", read(activity.getFileStreamPath("basscss.min.css")));
    }

    @Test
    public void j5DownloadsEveryPendingPhotoWithProgress() throws Exception {
        MainActivity activity = AppLauncher.launch();

        // The title shows countImageDownloaded/countTotalImage as set after the last photo, here 3
        // downloaded of 3 in the script.
        assertEquals("3/3", activity.getTitle().toString());
        for (String photo : new String[] { "nitrofol.png", "fosfomax.png", "maiz.png" }) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/www", photo).toPath()),
                    Files.readAllBytes(activity.getFileStreamPath("http:localhost:8000" + photo).toPath()));
        }

        // A photo that fails stays pending, and the operation still completes.
        SQLiteDatabase db = database(activity);
        // Row 4 points at a path the server answers with 404. The later launch keeps the local
        // database (see j3), so the row survives.
        db.execSQL("INSERT INTO image (id, url, downloaded) VALUES (?, ?, ?)", new Object[] { 4, "http://localhost:8000/missing.png", 0 });
        db.close();
        activity = AppLauncher.launch();
        assertEquals(indexUrl(activity), shadowOf(activity.m_webView).getLastLoadedUrl());
        // The count stays 3 against a total of 4, and row 4 is still listed in getPendingImage
        // under its id string.
        assertEquals(3, DBDataHandler.getInstance().countImageDownloaded());
        assertEquals("http://localhost:8000/missing.png", DBDataHandler.getInstance().getPendingImage().get("4"));
    }

    @Test
    public void j6LooksUpRowsByIdOrKey() throws Exception {
        AppLauncher.launch();
        DBDataHandler handler = DBDataHandler.getInstance();

        // Lookups return maps keyed by column name, and crop_relation holds the related crop names
        // joined by ", ".
        Map<String, String> product = handler.getProductForId("1");
        assertEquals("Nitrofol K", product.get("name"));
        assertEquals("Maíz, Trigo", product.get("crop_relation"));
        Map<String, String> crop = handler.getCropForId("1");
        assertEquals("Maíz", crop.get("name"));
        assertEquals("maiz-alto-rendimiento", crop.get("program_array"));
        assertTrue(crop.containsKey("file_array"));
        assertEquals("1", handler.getProgramForKey("maiz-alto-rendimiento").get("program_id"));
        assertTrue(handler.getParamValueForKey("index.html").contains("basscss.min.css"));

        // Unknown ids and keys give an empty map, while getParamValueForKey gives "" instead of
        // null.
        assertTrue(handler.getProductForId("99").isEmpty());
        assertTrue(handler.getCropForId("99").isEmpty());
        assertTrue(handler.getProgramForKey("none").isEmpty());
        assertEquals("", handler.getParamValueForKey("none"));
    }

    @Test
    public void j7SearchFoldsCaseAndAccentsAndMatchesPrefixes() throws Exception {
        AppLauncher.launch();
        DBDataHandler handler = DBDataHandler.getInstance();
        String nitrofol = "<a href=\"product.html?id=1\">Nitrofol K</a>";
        String fosfomax = "<a href=\"product.html?id=2\">Fosfomax</a>";

        // "MAÍZ" matches the product whose crops include "Maíz", so the search folds both case and
        // accents.
        assertEquals(nitrofol, handler.searchText("MAÍZ"));
        assertEquals(fosfomax, handler.searchText("FOSFÓRICO"));
        assertEquals(fosfomax, handler.searchText("tom"));
        // Matches from both products come back as links joined with no separator, with id 1 before
        // id 2.
        assertEquals(nitrofol + fosfomax, handler.searchText("fertilizante"));
        assertEquals("<h3 class=\"pl2\">No results found</h3>", handler.searchText("arroz"));
        // A leading double quote makes the search return the no-results heading rather than throw.
        assertEquals("<h3 class=\"pl2\">No results found</h3>", handler.searchText("\"maiz"));
    }

    @Test
    public void j8TranslatesByPreferenceElseDeviceLanguage() throws Exception {
        MainActivity activity = AppLauncher.launch();
        TaskManager taskManager = TaskManager.getInstance();
        SharedPreferences preferences = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        Locale locale = Locale.getDefault();
        try {
            // The default locale is changed to stand for the device language, and restored in
            // finally so the other tests keep theirs.
            Locale.setDefault(new Locale("es"));
            assertEquals("loading_es", taskManager.translate("loading"));
            // commit() writes the preference before returning, so the next translate call already
            // sees it.
            preferences.edit().putString("LANGUAGE", "en").commit();
            assertEquals("loading_en", taskManager.translate("loading"));
            preferences.edit().putString("LANGUAGE", "fr").commit();
            // An unsupported "fr" preference falls back to the English value, not to the device's
            // Spanish.
            assertEquals("loading_en", taskManager.translate("loading"));
            // A key with no translation comes back unchanged.
            assertEquals("hola", taskManager.translate("hola"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void j9ManagesFilesInTheFilesDir() throws Exception {
        MainActivity activity = AppLauncher.launch();
        TaskManager taskManager = TaskManager.getInstance();

        activity.openFileOutput("note.txt", Context.MODE_PRIVATE).close();
        assertTrue(taskManager.existFileInInternalStorage("note.txt"));
        assertTrue(taskManager.deleteFileFromInternalStorage("note.txt"));
        assertFalse(activity.getFileStreamPath("note.txt").exists());
        // This empties the whole files directory, including the downloaded database and the
        // installed assets, so no entries remain.
        taskManager.deleteAllFileFromInternalStorage();
        assertEquals(0, activity.getFilesDir().list().length);
    }
}
