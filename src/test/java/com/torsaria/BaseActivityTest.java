/*
 * Checks BaseActivity's bridges to the native side under Robolectric: start-up binding, opened
 * URLs and the path each URI kind resolves to, window flags, the push token, volume keys, media
 * scanning, FileProvider URIs and the app review request. Each test launches the activity without
 * a URL unless it is about opening one, then reads the native calls the activity made by name;
 * some reach private fields through reflection.
 */
package com.torsaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BaseActivityTest extends AppTest {
    @Test
    public void startBindsBackgroundFetchServiceWithoutPurchases() {
        // Without the revenuecat.apiKey property, which PurchasesTest sets only around its own
        // tests, the key is asked for once and purchases stay off while the fetch service is still
        // bound.
        launch(null);
        assertNotNull(ReflectionHelpers.getField(activity, "mBgFetchService"));
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "mBgFetchServiceBound"));
        assertEquals(1, calls("getRevCatApiKey").size());
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "mRevenueCatEnabled"));
    }

    @Test
    public void openWithReportsLaunchAndNewIntentData() {
        // notifyAboutNewUrl carries the URI, the path ActivityResultHelper.getPath resolves (a
        // file URI gives its own path) and a flag that is true in every case here.
        launch("file:///sdcard/a.gpx");
        assertLastCall("notifyAboutNewUrl", "file:///sdcard/a.gpx", "/sdcard/a.gpx", true);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/b.gpx")));
        assertLastCall("notifyAboutNewUrl", "file:///sdcard/b.gpx", "/sdcard/b.gpx", true);

        // An intent carrying FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is not reported again, so the
        // count stays at the two above.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/c.gpx"))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(2, calls("notifyAboutNewUrl").size());
    }

    @Test
    public void openWithResolvesPathsOfEachUriKind() {
        launch(null);
        // The encoded document id decodes to primary:Download/a.gpx; getPath splits it once at the
        // colon and appends Download/a.gpx to the external storage directory.
        String document = "content://com.android.externalstorage.documents/document/primary%3ADownload%2Fa.gpx";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(document)));
        assertLastCall("notifyAboutNewUrl", document, Environment.getExternalStorageDirectory() + "/Download/a.gpx", true);

        // A content URI whose query returns a _data column resolves to that column in the first
        // row.
        RoboCursor dataColumn = new RoboCursor();
        dataColumn.setColumnNames(Collections.singletonList("_data"));
        dataColumn.setResults(new Object[][] { { "/data/media/b.jpg" } });
        shadowOf(activity.getContentResolver()).setCursor(Uri.parse("content://media.test/1"), dataColumn);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media.test/1")));
        assertLastCall("notifyAboutNewUrl", "content://media.test/1", "/data/media/b.jpg", true);

        // FileProvider's query offers no _data column, so the column index is -1 and the path
        // comes back null.
        String noDataColumn = activity.uriFromLocalFilename(new File(activity.getFilesDir(), "c.txt").getPath());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(noDataColumn)));
        assertLastCall("notifyAboutNewUrl", noDataColumn, null, true);
    }

    @Test
    public void keepScreenOnThenOff() {
        launch(null);
        activity.setKeepScreenOn();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.setKeepScreenOff();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void pushTokenReachesNativeSide() {
        // Static and needs no activity, so this test runs without launch.
        BaseActivity.updateFirebaseToken("token-1");
        assertLastCall("updateFirebaseTokenNative", "token-1");
    }

    @Test
    public void volumeKeysReachNativeSideOnlyWhenHandled() {
        launch(null);
        // Volume keys are not handled by default, so this press reaches no native handler.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(calls("handleVolumeUpKey").isEmpty());

        activity.setHandleVolumeKeys(true);
        // Once handling is on, a key down is consumed and reported; the key up below is not,
        // leaving one call per key.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, calls("handleVolumeUpKey").size());
        assertEquals(1, calls("handleVolumeDownKey").size());
    }

    @Test
    public void addToGalleryHandsPathToMediaScanner() throws Exception {
        // the system's media provider, which the scanner asks to scan the file
        BlockingQueue<String> scanned = new LinkedBlockingQueue<>();
        // The scan request arrives through call() as method and argument; poll waits up to five
        // seconds for it, since it may come after addMediaFileToGallery returns.
        ContentProvider media = new ContentProvider() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                scanned.add(method + " " + arg);
                return new Bundle();
            }

            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        // attachInfo gives the provider its authority and context before the resolver is told to
        // route MediaStore requests to it.
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        launch(null);
        File file = new File(activity.getExternalFilesDir(null), "a.jpg");
        activity.addMediaFileToGallery(file.getPath());
        // The path arrives canonical, so the expectation is canonicalized too.
        assertEquals("scan_file " + file.getCanonicalPath(), scanned.poll(5, TimeUnit.SECONDS));

        // paused, as under the camera: the Qt thread asks, the scanner is disconnected
        controller.pause();
        // join ensures the call from the other thread has finished, then idle() runs any
        // main-looper work it left, before the saved paths are checked.
        Thread qt = new Thread(() -> activity.addMediaFileToGallery(file.getPath()));
        qt.start();
        qt.join();
        idle();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
    }

    @Test
    public void fileProviderUriAndShare() {
        launch(null);
        String path = new File(activity.getFilesDir(), "share/a.txt").getPath();
        // Files under getFilesDir map to the provider's files root; a path outside every
        // configured root gives an empty string.
        assertEquals("content://com.torsaria.fileprovider/files/share/a.txt", activity.uriFromLocalFilename(path));
        assertEquals("", activity.uriFromLocalFilename("/proc/a.txt"));

        // The share dialog opens the same URI with ACTION_VIEW and a read grant for the receiving
        // app.
        activity.showShareDialog(path);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("content://com.torsaria.fileprovider/files/share/a.txt"), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void appReviewRunsThroughPlayCoreToItsErrorWithoutPlayStore() throws Exception {
        launch(null);
        activity.requestAppReview(false);
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper each pass so
        // the result callback can run and log under the BA tag.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("BA").isEmpty(); i++) {
            Thread.sleep(20); // Play Core works on its own thread
            idle();
        }
        assertTrue(ShadowLog.getLogsForTag("BA").get(0).msg.startsWith("Review exception: "));
    }
}
