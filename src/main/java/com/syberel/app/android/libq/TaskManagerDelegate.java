/*
 * Callbacks TaskManager invokes from worker threads for download outcomes.
 */
package com.syberel.app.android.libq;

interface TaskManagerDelegate {
     void downloadDBFail();
     void downloadOperationCompleted();
     void downloadSinglePhotoReady();
}
