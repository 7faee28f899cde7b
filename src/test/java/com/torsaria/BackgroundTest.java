/*
 * Drives BaseActivity's background work under Robolectric: the periodic fetch on the fetch
 * service's own handler thread, and downloads queued with the system DownloadManager, whose shadow
 * keeps each request with its status and sizes. Downloads are started through startDownload.
 * Completion is simulated by broadcasting the download-complete intent and idling the main looper,
 * after which the tests read notifyBackgroundDownloadFinished from the recorded native calls.
 */
package com.torsaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

public class BackgroundTest extends AppTest {
    private static final String URL = "https://downloads.test/maps/a.zip";

    /**
     * Looks the request up by id in the shadow DownloadManager and wraps it in its own shadow,
     * which exposes URI, destination, headers and title and lets a test set status and sizes.
     */
    private ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(downloads).getRequest(id));
    }

    /**
     * Queues URL as a.zip under /sdcard/maps with one authorization header; destination 0 picks
     * that folder and 1 the public Downloads directory, as the next test shows.
     */
    private long startDownload(int destination) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer token");
        return activity.startBackgroundDownload(URL, "/sdcard/maps", "a.zip", headers, destination);
    }

    /**
     * Without idle() the receiver registered for this broadcast would not run before the assertion
     * that follows.
     */
    private void downloadComplete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    @Test
    public void backgroundFetchRunsEveryIntervalUntilStopped() {
        launch(null);
        activity.startBackgroundFetch(10);
        // The service and its handler are private, so reflection reaches the handler thread's
        // looper; idling the main looper would not run the fetch task.
        Object service = ReflectionHelpers.getField(activity, "mBgFetchService");
        Looper looper = ReflectionHelpers.<Handler>getField(service, "mServiceHandler").getLooper();
        // At 9 s nothing has run; the first run comes at 10 s and schedules the next for 20 s.
        shadowOf(looper).idleFor(Duration.ofSeconds(9));
        assertEquals(0, calls("performBackgroundFetch").size());
        shadowOf(looper).idleFor(Duration.ofSeconds(1));
        assertEquals(1, calls("performBackgroundFetch").size());
        shadowOf(looper).idleFor(Duration.ofSeconds(10));
        assertEquals(2, calls("performBackgroundFetch").size());

        // The run due at 30 s was scheduled with the old 10 s interval, so only that run picks up
        // 3 s: after 10 s the third fetch runs and the fourth follows 3 s later, giving 4.
        activity.setBackgroundFetchInterval(3);
        shadowOf(looper).idleFor(Duration.ofSeconds(10));
        shadowOf(looper).idleFor(Duration.ofSeconds(3));
        assertEquals(4, calls("performBackgroundFetch").size());

        // Removing the pending task ends the chain, since only a run reschedules the next; 30 s
        // later the count is still 4.
        activity.stopBackgroundFetch();
        shadowOf(looper).idleFor(Duration.ofSeconds(30));
        assertEquals(4, calls("performBackgroundFetch").size());
    }

    @Test
    public void downloadGoesToFolderOrPublicDownloadsWithHeaders() {
        launch(null);
        ShadowDownloadManager.ShadowRequest folder = request(startDownload(0));
        assertEquals(Uri.parse(URL), folder.getUri());
        // Destination 0 joins the folder and file name into a file URI.
        assertEquals(Uri.fromFile(new File("/sdcard/maps/a.zip")), folder.getDestination());
        assertEquals("a.zip", folder.getTitle());
        assertTrue(folder.getRequestHeaders().contains(Pair.create("Authorization", "Bearer token")));

        File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(publicDownloads, "a.zip")), request(startDownload(1)).getDestination());
    }

    @Test
    public void completionReportsStatusOfEachState() {
        launch(null);
        long id = startDownload(0);
        // Pairs each DownloadManager status with the code expected on the native side; only
        // success carries the file URI, the others an empty path.
        int[][] statusAndCode = { { DownloadManager.STATUS_SUCCESSFUL, 0 }, { DownloadManager.STATUS_FAILED, 1 },
                { DownloadManager.STATUS_RUNNING, 2 }, { DownloadManager.STATUS_PENDING, 3 } };
        for (int[] expected : statusAndCode) {
            request(id).setStatus(expected[0]);
            downloadComplete(id);
            assertLastCall("notifyBackgroundDownloadFinished", id, expected[1] == 0 ? "file:///sdcard/maps/a.zip" : "", expected[1]);
        }
        // An id the DownloadManager does not know is reported with code 1 and no path, like a
        // failure.
        downloadComplete(id + 100);
        assertLastCall("notifyBackgroundDownloadFinished", id + 100, "", 1);
    }

    @Test
    public void progressAndCancel() {
        launch(null);
        long id = startDownload(0);
        request(id).setTotalSize(1000);
        request(id).setBytesSoFar(250);
        ProgressObject progress = activity.getBackgroundDownloadProgress(id);
        assertEquals(1000, progress.totalBytes);
        assertEquals(250, progress.bytesReceived);
        assertNull(activity.getBackgroundDownloadProgress(id + 100));

        activity.cancelBackgroundDownload(id);
        assertNull(activity.getBackgroundDownloadProgress(id));
        // After the cancel the request is gone, so the status check reports it as it would an
        // unknown id.
        activity.checkDownloadStatus(id);
        assertLastCall("notifyBackgroundDownloadFinished", id, "", 1);
    }

    @Test
    public void extraListenersReportCompletionAndRelaunchOnClick() {
        launch(null);
        activity.registerBackgroundManagerListeners();
        long id = startDownload(0);
        downloadComplete(id);
        // The extra listeners add a second receiver for completion, so one broadcast is reported
        // twice.
        assertEquals(2, calls("notifyBackgroundDownloadFinished").size());

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        // A click on the download notification relaunches BaseActivity as from the launcher.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
