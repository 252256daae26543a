/*
 * Shows the library app in a full-screen WebView. At creation it hands itself to the TaskManager
 * and DBDataHandler singletons, then asks TaskManager to download the database from the url_db
 * resource. TaskManager reports back through the three delegate callbacks, which may arrive off
 * the UI thread, so each one posts its screen change with runOnUiThread: a toast on failure, a
 * progress title for each photo, and the local index.html once all is done.
 */
package com.syberel.app.android.libq;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.syberel.app.android.libq.DBHandlers.DBDataHandler;

public class MainActivity extends Activity implements TaskManagerDelegate {

    WebView m_webView;

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        m_webView = new WebView(this);
        m_webView.getSettings().setAllowFileAccess(true);
        setContentView(m_webView);

        TaskManager.getInstance().setContext(this);
        TaskManager.getInstance().setDelegate(this);
        DBDataHandler.getInstance().setContext(this);
        TaskManager.getInstance().downloadDB(getString(R.string.url_db));
    }

    @Override
    public void downloadDBFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, TaskManager.getInstance().translate("Error al descargar información"), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public synchronized void downloadSinglePhotoReady() {
        // Counted here and posted in turn, so the last title shown counts the last photo saved.
        DBDataHandler dbDataHandler = DBDataHandler.getInstance();
        final String progress = dbDataHandler.countImageDownloaded() + "/" + dbDataHandler.countTotalImage();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(progress);
            }
        });
    }

    @Override
    public void downloadOperationCompleted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.loadUrl(Uri.fromFile(getFileStreamPath("index.html")).toString());
            }
        });
    }
}
