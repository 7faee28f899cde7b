/*
 * Bridges a Qt app's native code to Android services. The native side calls the public methods
 * here: file pickers, SAF documents, DownloadManager downloads, background fetch, Wi-Fi, media
 * scanning, in-app review and RevenueCat purchases. Results flow back through the native methods
 * declared at the bottom. Work that needs the UI thread is posted with runOnUiThread. Flows
 * started with startActivityForResult come back through onActivityResult, which relies on the
 * request code and on state saved just before launch: the picker reference id, the capture path
 * and the document-tree key. Lifecycle callbacks bind the background fetch service between onStart
 * and onStop, connect the media scanner between onResume and onPause, and register the download
 * receiver in onCreate, which onDestroy removes.
 */
package com.torsaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Runs the Qt app inside this activity, so native code reaches Android only through these public
 * methods. It gets answers only through the native callbacks, never through return values of
 * asynchronous work.
 */
public class BaseActivity extends QtActivity {
    // for receiving updated firebase token
    protected static String mFbToken = "";
    public static int SERVICE_ID_COUNTER = 1;

    // Request codes
    private final static int SAF_FILE_PICKER = 1;
    /**
     * The request codes are distinct so onActivityResult can tell the flows apart. Photo and video
     * codes share one branch there, because both report the path prepared before the camera
     * launched.
     */
    private final static int SELECTION_PHOTO = 2;
    private final static int SELECTION_VIDEO = 3;
    private final static int REQUEST_CODE_STORAGE_ACCESS = 4;

    // for managing background downloads
    private DownloadManager mDownloadManager = null;
    /**
     * Created and registered in onCreate for download-complete broadcasts. It stays registered for
     * the activity's lifetime, and onDestroy unregisters it when non-null.
     */
    private BroadcastReceiver mDownloadReceiver = null;
    /**
     * Set only by registerBackgroundManagerListeners. onDestroy unregisters the optional pair only
     * when this is true, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean mDlManagerListenersRegistered = false;

    // for handling SAF requests
    private int mSafPickerReferenceId = -1;
    /**
     * Flags passed to takePersistableUriPermission for every URI the picker returns.
     * showFilePicker sets read plus write before launching, and -1 is only the initial value.
     * mSafPickerReferenceId above carries the caller's service id from showFilePicker or
     * handleMediaCapture back to finishedFilePicking.
     */
    private int mSafPermissions = -1;
    /**
     * Absolute path of the temp file handed to the camera app. onActivityResult reports this path
     * for photo and video results instead of reading data from the result intent.
     */
    private String mCurrentMediaCapturePath = "";
    /**
     * Caller-supplied key from getAccessToDirectory, echoed back with the granted tree URI so the
     * native side can match the result to its request. It is a single field, so only one folder
     * request can be pending at a time.
     */
    private String mCurrentDocumentTreeKey = "";

    // for background fetching
    private BackgroundFetchService mBgFetchService = null;
    /**
     * Holds the return value of bindService, so onStop only unbinds when a binding was actually
     * made.
     */
    private boolean mBgFetchServiceBound = false;
    /**
     * Receives the service instance through its local binder. The background fetch methods below
     * use mBgFetchService only when it is non-null, so calls made before the connection completes
     * do nothing.
     */
    private final ServiceConnection mBgFetchServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only because the service runs in this process and returns its
            // LocalBinder from onBind.
            BackgroundFetchService.LocalBinder binder = (BackgroundFetchService.LocalBinder) service;
            mBgFetchService = binder.getService();
            mBgFetchServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays until unbindService, and the service is reconnected when it
            // restarts.
            mBgFetchService = null;
        }
    };

    // for finding wifi stuff
    private List<ScanResult> mFoundWiFis = new ArrayList<ScanResult>();

    // for adding media files to gallery
    private MediaScannerConnection m_mediaScanner = null;

    // for handling in app purchases
    private boolean mRevenueCatEnabled = false;

    /**
     * Sets up purchases, the media scanner and the download receiver, then handles any URI the
     * activity was launched with. RevenueCat is configured only when the native side returns a
     * non-null API key. mRevenueCatEnabled gates the customer-info listener below and the refresh
     * in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init RevenueCat
        String revenueCatApiKey = getRevCatApiKey();
        if (revenueCatApiKey != null) {
            mRevenueCatEnabled = true;
            Purchases.setDebugLogsEnabled(false);
            // Builds the shared instance that every Purchases.getSharedInstance() call in this
            // class returns.
            Purchases.configure(new PurchasesConfiguration.Builder(this, revenueCatApiKey).build());
        }

        // init media scanner
        m_mediaScanner = new MediaScannerConnection(getBaseContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
            // Both client callbacks are empty, so neither the connection nor scan completion is
            // reported to native code.
            public void onMediaScannerConnected() { }
            public void onScanCompleted(String path, Uri uri) { }
        });

        // init downloads manager
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Reacts only to ACTION_DOWNLOAD_COMPLETE and passes the download id to
        // checkDownloadStatus, which queries DownloadManager and reports the outcome.
        mDownloadReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
                    // A missing id extra defaults to 0. checkDownloadStatus queries that id like
                    // any other and reports status 1 when no row matches.
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    checkDownloadStatus(downloadId);
                }
            }
        };
        registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // check if app was opened based on intent
        checkForIntentData();

        // if RevenueCat is enabled, we add a listener for updated customer info
        if (mRevenueCatEnabled) {
            // Fires whenever RevenueCat pushes new customer info. Each active entitlement goes
            // through handleEntitlementInfo, so productActivated can be called again for an
            // identifier already reported from onResume.
            Purchases.getSharedInstance().setUpdatedCustomerInfoListener(new UpdatedCustomerInfoListener() {
                @Override
                public void onReceived(CustomerInfo customerInfo) {
                    try {
                        for (EntitlementInfo e : customerInfo.getEntitlements().getActive().values()) {
                            if (e != null && e.isActive()) {
                                handleEntitlementInfo(e);
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any exception, for example from null entitlement data, is only logged
                        // and ends the loop for this update.
                        e.printStackTrace();
                    }
                }
            });
        }

        // set status bar color
        try {
            Window window = getWindow();
            window.setStatusBarColor(Color.BLACK);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so checkForIntentData, which reads getIntent(),
        // sees the new URI and not the one that first launched the activity.
        setIntent(intent);

        checkForIntentData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The always-present receiver is removed when set. The optional pair is removed only when
        // registerBackgroundManagerListeners ran.
        if (mDownloadReceiver != null) {
            unregisterReceiver(mDownloadReceiver);
        }
        if (mDlManagerListenersRegistered) {
            unregisterReceiver(mDlManagerCompleteListener);
            unregisterReceiver(mDlManagerClickedListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner connects in onResume and disconnects in onPause. While it is not connected,
        // addMediaFileToGallery scans through a one-off connection.
        m_mediaScanner.connect();

        // Refreshes entitlements on each resume, so changes made while the app was in the
        // background reach the native side. Errors are reported with an empty offering id and the
        // error type purchase.
        if (mRevenueCatEnabled) {
            Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                @Override
                public void onReceived(CustomerInfo customerInfo) {
                    try {
                        for (EntitlementInfo e : customerInfo.getEntitlements().getActive().values()) {
                            if (e != null && e.isActive()) {
                                handleEntitlementInfo(e);
                            }
                        }
                    }
                    catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }

                @Override
                public void onError(@NonNull PurchasesError purchasesError) {
                    productError("", "purchase", purchasesError.getMessage());
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_mediaScanner != null)
            m_mediaScanner.disconnect();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // register service for background work
        Intent serviceIntent = new Intent(this, BackgroundFetchService.class);
        // BIND_AUTO_CREATE creates the service if needed. The returned boolean records whether a
        // binding exists for onStop to release, so the service is bound only while the activity is
        // started.
        mBgFetchServiceBound = bindService(serviceIntent, mBgFetchServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // unbind service
        if (mBgFetchServiceBound) {
            // The flag is cleared right after unbinding, so a second onStop without an onStart in
            // between does not unbind again.
            unbindService(mBgFetchServiceConnection);
            mBgFetchServiceBound = false;
        }

        super.onStop();
    }

    /**
     * Reports a URI that opened or reopened the activity to the native side, along with the
     * filesystem path resolved by ActivityResultHelper.getPath. Launches replayed from the
     * recent-apps list carry FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and are skipped, so reopening the
     * app from history does not deliver the same URI again.
     */
    private void checkForIntentData() {
        Intent intent = getIntent();
        Uri data = intent.getData();

        if (data != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)) {
            String dataPath = ActivityResultHelper.getPath(this, data);
            notifyAboutNewUrl(data.toString(), dataPath, true);
        }
    }

    /**
     * Opens a URI through the ContentResolver in the given mode, such as r, w or rw, and returns
     * the raw descriptor number, or -1 on failure. detachFd moves ownership to the caller, so
     * closing the ParcelFileDescriptor afterwards leaves the returned descriptor open, and native
     * code must close it.
     */
    public int getFileDescriptorForUri(String urlString, String mode) {
        try {
            Uri uri = Uri.parse(urlString);
            ContentResolver content = getContentResolver();
            ParcelFileDescriptor parcelFileDescriptor = content.openFileDescriptor(uri, mode);

            if (parcelFileDescriptor != null) {
                int detachedFileHandle = parcelFileDescriptor.detachFd();
                parcelFileDescriptor.close();

                return detachedFileHandle;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Launches the system folder picker. The result arrives in onActivityResult under
     * REQUEST_CODE_STORAGE_ACCESS, which persists read and write access and returns the tree URI
     * together with the key stored here. An empty startUrl leaves the picker at its default
     * location; otherwise EXTRA_INITIAL_URI suggests where it opens.
     */
    public void getAccessToDirectory(String key, String startUrl) {
        try {
            mCurrentDocumentTreeKey = key;

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            if (!"".equals(startUrl)) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(startUrl));
            }
            startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the path one component at a time inside a granted document tree and creates missing
     * folders on the way. It returns the created file's URI and final name, with -1 because no
     * descriptor is opened. A trailing slash makes every component a folder; the name then stays
     * empty and the URI points at the last folder. Any exception yields an object with an empty
     * URI and name.
     */
    public ExternalFileInfoObject writeFileInDocumentTree(String path, String uriTree, boolean overwrite, String mimeType) {
        try {
            String fileName = "";
            Uri url = Uri.parse(uriTree);
            boolean isDir = path.endsWith("/");

            // The trailing slash only marks a folder path; it is removed once isDir has recorded
            // it.
            if (isDir) {
                path = path.substring(0, path.length() - 1);
            }

            DocumentFile currentFile = DocumentFile.fromTreeUri(getApplicationContext(), url);
            // For example, docs/notes/report.txt splits into three components: docs and notes are
            // found or created as folders, and report.txt is created inside notes.
            String[] components = path.split("\\/");

            for (int i=0; i<components.length; i++) {
                DocumentFile newFile = currentFile.findFile(components[i]);
                // Only the last component of a file path becomes a file; every earlier component
                // is treated as a folder.
                if (i >= components.length-1 && !isDir) {
                    // With overwrite, an existing entry is deleted first, so the branch below
                    // creates a fresh file under the same name.
                    if ((newFile != null) && overwrite) {
                        newFile.delete();
                        newFile = null;
                    }

                    if (newFile == null) {
                        currentFile = currentFile.createFile(mimeType, components[i]);
                        fileName = components[i];
                    }
                    else if (!overwrite) {
                        // Without overwrite, a name clash gets a numbered name. For report.txt the
                        // loop tries report_0.txt, then report_1.txt, and so on until findFile
                        // finds nothing. A name without a dot takes the suffix at its end, so
                        // notes becomes notes_0.
                        int extensionStart = components[i].contains(".") ? components[i].lastIndexOf(".") : components[i].length();
                        String fileExtension = components[i].substring(extensionStart);
                        String fileNameNoExtension = components[i].substring(0, extensionStart);
                        int counter = 0;
                        fileName = components[i];

                        while (currentFile.findFile(fileName) != null) {
                            fileName = fileNameNoExtension + "_" + counter + fileExtension;
                            counter++;
                        }

                        currentFile = currentFile.createFile(mimeType, fileName);
                    }
                }
                else {
                    // Existing folders are reused, and createDirectory runs only for missing ones,
                    // so repeated writes into the same folders do not create duplicates.
                    if (newFile == null) {
                        newFile = currentFile.createDirectory(components[i]);
                    }
                    currentFile = newFile;
                }
            }

            return new ExternalFileInfoObject(-1, currentFile.getUri().toString(), fileName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // we failed when arriving here
        return new ExternalFileInfoObject(-1, "", "");
    }

    /**
     * Dispatches results of the flows launched from this activity by request code. Picker results
     * always end in finishedFilePicking, with empty lists when data is null. Capture results
     * report the prepared path without checking the result code. Folder access is reported only on
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // get results of user selection
        List<String> filePaths = new ArrayList<>();
        List<String> fileUrls = new ArrayList<>();

        if (requestCode == SAF_FILE_PICKER) {
            if (data != null) {
                try {
                    ClipData clipData = data.getClipData();
                    // ClipData is filled when several documents were chosen; a single choice
                    // arrives only through getData.
                    if (clipData != null) {
                        // multiple files got selected
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri uri = clipData.getItemAt(i).getUri();
                            String path = ActivityResultHelper.getPath(this, uri);
                            // Items whose path cannot be resolved are dropped and get no
                            // persistable permission, so the two lists stay the same length and in
                            // the same order.
                            if (path != null) {
                                // If persisting throws, the outer catch ends the loop, and the
                                // lists hold only the items processed before that point.
                                getContentResolver().takePersistableUriPermission(uri, mSafPermissions);
                                filePaths.add(path);
                                fileUrls.add(uri.toString());
                            }
                        }
                    }
                    else {
                        // only a single file got selected
                        Uri uri = data.getData();
                        // For a single file, permission is persisted before the path is resolved,
                        // so access is kept even when the error dialog below is shown.
                        getContentResolver().takePersistableUriPermission(uri, mSafPermissions);
                        Log.e("VM", ">>>>> got url: " + uri.toString());
                        String path = ActivityResultHelper.getPath(this, uri);
                        if (path != null) {
                            filePaths.add(path);
                            fileUrls.add(uri.toString());
                        }
                        else {
                            // When no path resolves, the user sees an error dialog, and the native
                            // side still receives empty lists below.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("Permission denied. Please select another location.")
                                    .setTitle("Error")
                                    .setPositiveButton("OK", null)
                                    .setCancelable(true);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            finishedFilePicking(filePaths, fileUrls, mSafPickerReferenceId);
        }
        else if (requestCode == SELECTION_PHOTO || requestCode == SELECTION_VIDEO) {
            // media was captured or selected
            try {
                // Reports the file prepared by handleMediaCapture; the camera app writes into it
                // through EXTRA_OUTPUT, so nothing is read from the result intent.
                filePaths.add(mCurrentMediaCapturePath);
                fileUrls.add(Uri.fromFile(new File(mCurrentMediaCapturePath)).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finishedFilePicking(filePaths, fileUrls, mSafPickerReferenceId);
        }
        else if (requestCode == REQUEST_CODE_STORAGE_ACCESS && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = data.getData();
                // Persists read and write together, so later writeFileInDocumentTree and
                // openSAFFile calls under this tree keep working after the app restarts.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                notifyAboutNewDocumentTreeAccess(mCurrentDocumentTreeKey, uri.toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the resolved filesystem path first and falls back only when it is null or empty. For
     * file URIs the fallback is the last path segment, and for content URIs it is the provider's
     * DISPLAY_NAME. The first case returns a full path, the fallbacks only a bare name. Other
     * schemes keep the null or empty result, and an exception returns whatever was found so far.
     */
    public String getFileNameFromUri(String urlString) {
        String filename = "";

        try {
            Uri url = Uri.parse(urlString);

            if (url != null) {
                filename = ActivityResultHelper.getPath(this, url);

                if (filename == null || filename.isEmpty()) {
                    if ("file".equals(url.getScheme())) {
                        filename = new File(url.getPath()).getName();
                    }
                    else if ("content".equals(url.getScheme())) {
                        // Try-with-resources closes the cursor. A provider without a DISPLAY_NAME
                        // column gives index -1, whose getString throws and is caught below.
                        try (Cursor cursor = getContentResolver().query(url, null, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return filename;
    }

    /**
     * For content URIs the extension comes from the provider's MIME type, so image/jpeg gives jpg.
     * Other URIs are read from the file path. getExtensionFromMimeType returns null for an unknown
     * type, and an exception leaves the empty string.
     */
    public String getFileExtensionFromUri(String urlString) {
        String extension = "";
        try {
            Uri url = Uri.parse(urlString);

            if ("content".equals(url.getScheme())) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                extension = mime.getExtensionFromMimeType(getContentResolver().getType(url));
            }
            else {
                // Only the path part is used, so query strings and fragments of the original URI
                // do not affect the extension.
                extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(url.getPath())).toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return extension;
    }

    /**
     * Turns a local path into a content URI through this app's FileProvider, whose authority is
     * the package name plus .fileprovider and must match the manifest. A file outside the
     * provider's configured paths makes getUriForFile throw, and an empty string is returned.
     */
    public String uriFromLocalFilename(String filename) {
        try {
            File imagePath = new File(filename);
            return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", imagePath).toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Opens the file with ACTION_VIEW through a FileProvider URI and a temporary read grant, so
     * other apps can read a private file. It runs on the UI thread because it starts an activity;
     * a missing handler app throws, and that is only logged.
     */
    public void showShareDialog(String filename) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    File newFile = new File(filename);
                    Uri fileUri = FileProvider.getUriForFile(BaseActivity.this, getApplicationContext().getPackageName() + ".fileprovider", newFile);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(fileUri, null);
                    startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Window flags are changed on the UI thread because they update the window's view hierarchy.
     * setKeepScreenOff below clears the same flag.
     */
    public void setKeepScreenOn() {
        runOnUiThread(new Runnable() {
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void setKeepScreenOff() {
        runOnUiThread(new Runnable() {
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Shared by takePicture and captureVideo. Creates a temp file in the app's external DCIM
     * folder, hands its FileProvider URI to the camera app, and saves the path and service id for
     * onActivityResult. An empty suggestedName falls back to a yyyyMMdd_HHmmss timestamp.
     * createTempFile inserts random digits before the .jpg or .mp4 suffix and throws for prefixes
     * shorter than three characters.
     */
    private void handleMediaCapture(int serviceId, String suggestedName, String allowedFileTypes, boolean videoCapture) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent(videoCapture ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);

                    // Set a path in which to save the picture
                    String fileName = suggestedName;
                    if ("".equals(fileName)) {
                        fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    }
                    File storageDir = getExternalFilesDir(Environment.DIRECTORY_DCIM);

                    File image = File.createTempFile(fileName, videoCapture ? ".mp4" : ".jpg", storageDir);
                    Uri photoURI = FileProvider.getUriForFile(BaseActivity.this, getApplicationContext().getPackageName() + ".fileprovider", image);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // Path and id are stored before the launch, because onActivityResult reads
                    // them when the camera returns.
                    mCurrentMediaCapturePath = image.getAbsolutePath();
                    mSafPickerReferenceId = serviceId;
                    startActivityForResult(intent, videoCapture ? SELECTION_VIDEO : SELECTION_PHOTO);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // On failure, the native side still gets an empty result for this service id,
                    // so it is not left waiting.
                    finishedFilePicking(new ArrayList<String>(), new ArrayList<String>(), serviceId);
                }
            }
        });
    }

    public void takePicture(int serviceId, String suggestedName, String allowedFileTypes) {
        handleMediaCapture(serviceId, suggestedName, allowedFileTypes, false);
    }

    public void captureVideo(int serviceId, String suggestedName, String allowedFileTypes) {
        handleMediaCapture(serviceId, suggestedName, allowedFileTypes, true);
    }

    /**
     * Opens a document, or a child of a granted folder, and returns a detached descriptor or -1.
     * For a folder URI with a writing mode, the child named timePath is reused or created with
     * allowedFileTypes as its MIME type, and write permission is persisted too. Only read
     * permission is persisted otherwise.
     */
    public int openSAFFile(String timePath, String allowedFileTypes, String uriStr, String mode) {
        try {
            Uri uri = Uri.parse(uriStr);

            // Tree URIs (a granted tree or a folder inside it) need a tree document to find and
            // create children.
            DocumentFile file = DocumentsContract.isTreeUri(uri) ? DocumentFile.fromTreeUri(this, uri) : DocumentFile.fromSingleUri(this, uri);
            if (file != null) {
                int permissionFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

                if (file.isDirectory()) {
                    // Mode rw matches through its w, and a matches appending modes. Plain r
                    // matches none, so reading never creates a child.
                    if (mode.contains("a") || mode.contains("w") || mode.contains("r+")) {
                        DocumentFile child = file.findFile(timePath);
                        uri = (child != null ? child : file.createFile(allowedFileTypes, timePath)).getUri();
                        permissionFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    }
                }
                // Persisting fails with a SecurityException when the URI was never granted
                // persistably; the catch then returns -1.
                getContentResolver().takePersistableUriPermission(uri, permissionFlags);
               
                ContentResolver content = getContentResolver();
                ParcelFileDescriptor parcelFileDescriptor = content.openFileDescriptor(uri, mode);

               if (parcelFileDescriptor != null) {
                    // As in getFileDescriptorForUri, the caller owns the returned descriptor and
                    // must close it.
                    int detachedFileHandle = parcelFileDescriptor.detachFd();
                    parcelFileDescriptor.close();

                    return detachedFileHandle;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * Launches the system document UI for a service id; the result comes back through
     * onActivityResult under SAF_FILE_PICKER. A maxFileCount of 2 starts ACTION_CREATE_DOCUMENT
     * with suggestedName as the title. Other values open existing documents, and only a value of 1
     * adds EXTRA_ALLOW_MULTIPLE.
     */
    public void showFilePicker(int serviceId, int minFileCount, int maxFileCount, String suggestedName, String mimeTypes) {
        Log.e("VM", ">>>>>> FP");
        Intent intent;

        if (maxFileCount == 2) {
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Saved for onActivityResult, which passes these flags to takePersistableUriPermission for
        // every URI returned by this picker.
        mSafPermissions = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType(mimeTypes);
        intent.putExtra(Intent.EXTRA_TITLE, suggestedName);
        // EXTRA_LOCAL_ONLY restricts choices to documents already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        if (maxFileCount == 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // Only one picker request is tracked; a second call before the result arrives replaces
        // this reference id.
        mSafPickerReferenceId = serviceId;
        startActivityForResult(intent, SAF_FILE_PICKER);
    }

    // DownloadManager functions
    BroadcastReceiver mDlManagerCompleteListener = new BroadcastReceiver() {
        // Registered only through registerBackgroundManagerListeners. It passes the finished
        // download's id to checkDownloadStatus, with -1 when the extra is missing.
        public void onReceive(Context context, Intent intent) {
            try {
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                checkDownloadStatus(referenceId);
            }
            catch (Exception e)   {
                e.printStackTrace();
            }
        }
    };

    BroadcastReceiver mDlManagerClickedListener = new BroadcastReceiver() {
        // Brings this activity forward when the user taps a download notification, using a
        // main/launcher intent aimed at this class.
        public void onReceive(Context context, Intent intent) {
            Intent newIntent = new Intent(context, BaseActivity.class);
            newIntent.setAction(Intent.ACTION_MAIN);
            newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(newIntent);
        }
    };

    /**
     * Registers the optional completion and notification-click receivers and sets the flag that
     * onDestroy checks before unregistering them.
     */
    public void registerBackgroundManagerListeners() {
        registerReceiver(mDlManagerCompleteListener, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(mDlManagerClickedListener, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        mDlManagerListenersRegistered = true;
    }

    /**
     * Looks up one download by id and reports it through notifyBackgroundDownloadFinished. Status
     * 0 comes with the local URI on success. Status 1 means failed or no matching row, 2 means
     * still running, and 3 covers any other state, such as pending or paused.
     */
    public void checkDownloadStatus(long downloadId) {
        // get download item from download manager
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = mDownloadManager.query(query);

            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

                // When the local-URI column is missing (index -1), the index is clamped to 0, so
                // getString reads the first column instead of throwing.
                localUriIndex = Math.max(0, localUriIndex);

                String fileName = cursor.getString(localUriIndex);
                Log.e("VM", "Status: "+cursor.getInt(statusIndex)+" "+fileName);

                switch (cursor.getInt(statusIndex)) {
                    case DownloadManager.STATUS_RUNNING:
                        notifyBackgroundDownloadFinished(downloadId, "", 2);
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        notifyBackgroundDownloadFinished(downloadId, fileName, 0);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        notifyBackgroundDownloadFinished(downloadId, "", 1);
                        break;
                    default:
                        notifyBackgroundDownloadFinished(downloadId, "", 3);
                        break;
                }
            }
            else {
                notifyBackgroundDownloadFinished(downloadId, "", 1);
            }
            cursor.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a DownloadManager request and returns its id. If building or enqueueing throws, it
     * returns -1 and also reports status 1 for id -1. A destination of 0 saves to
     * destinationFolder/filename; any other value saves under the public Downloads directory. The
     * notification title is the last segment of filename, so sub/a.zip shows a.zip.
     */
    public long startBackgroundDownload(String url, String destinationFolder, String filename, HashMap<String, String> headers, int destination) {
        long downloadId = -1;

        try {
            File file = new File(filename);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            if (destination == 0) {
                request.setDestinationUri(Uri.fromFile(new File(destinationFolder + "/" + filename)));
            }
            else {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            }

            request.setTitle(file.getName())
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true);

            // Each header pair is added to the request. A null map throws here, so the download is
            // not queued and failure is reported.
            for(Map.Entry<String, String> set : headers.entrySet()) {
                request.addRequestHeader(set.getKey(), set.getValue());
            }

            downloadId = mDownloadManager.enqueue(request);
        }
        catch (Exception e) {
            e.printStackTrace();
            notifyBackgroundDownloadFinished(-1, "", 1);
        }

        return downloadId;
    }

    public void cancelBackgroundDownload(long downloadId) {
        try {
            // remove cancels a running download and, for a completed one, also deletes its
            // downloaded file.
            mDownloadManager.remove(downloadId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns total and downloaded byte counts for one download. It returns null when the id
     * matches no row or the query throws. The total stays -1 until the server reports a size, so
     * callers must not divide by it blindly.
     */
    public ProgressObject getBackgroundDownloadProgress(long downloadId) {
        ProgressObject progressResult = null;

        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = mDownloadManager.query(query);

            if (cursor.moveToFirst()) {
                // get download progress from DownloadManager
                int bytes_total_index  = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int bytes_downloaded_index = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                long dl_total_bytes = cursor.getLong(bytes_total_index);
                long dl_downloaded_bytes = cursor.getLong(bytes_downloaded_index);

                progressResult = new ProgressObject(dl_total_bytes, dl_downloaded_bytes);
            }
            cursor.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return progressResult;
    }

    /**
     * Starts periodic fetching on the bound service. The work is posted to the UI thread and
     * skipped when the service is not yet connected. True is returned before the post runs, so the
     * return value does not confirm the start.
     */
    public boolean startBackgroundFetch(int interval) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mBgFetchService != null) {
                    // init is called before every start, so restarting fetch also reinitialises
                    // the service.
                    mBgFetchService.init();
                    mBgFetchService.startBackgroundFetch(interval);
                }
            }
        });

        return true;
    }

    public void stopBackgroundFetch() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mBgFetchService != null) {
                    // Like start and setInterval, this does nothing when the service connection
                    // has not been established.
                    mBgFetchService.stopBackgroundFetch();
                }
            }
        });
    }

    public void setBackgroundFetchInterval(int interval) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mBgFetchService != null) {
                    mBgFetchService.setInterval(interval);
                }
            }
        });
    }

    public boolean isConnectedToWiFi(String ssid) {
        try {
            // Compares the given SSID with the current connection through WifiUtils; any exception
            // counts as not connected.
            return WifiUtils.withContext(getApplicationContext()).isWifiConnected(ssid);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getConnectedWiFiSSID() {
        try {
            WifiManager manager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            // The SSID is returned exactly as the system reports it, usually wrapped in double
            // quotes such as "HomeNet", or <unknown ssid> without location permission. Nothing is
            // stripped here.
            String ssid = manager.getConnectionInfo().getSSID();

            if (ssid != null) {
                return ssid;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Starts an asynchronous scan. Results land in getWiFiScanResults, which stores them and calls
     * wifiScanningFinished; after that, getFullWifiNetworkList returns the new list.
     */
    public void refreshWifiNetworkListAsync() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    WifiUtils.withContext(getApplicationContext())
                            .scanWifi(list -> getWiFiScanResults(list)).start();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A null result keeps the previous list and sends no notification, so the native side gets no
     * callback for that scan.
     */
    private void getWiFiScanResults(List<ScanResult> results){
        if(results != null) {
            mFoundWiFis = results;
            wifiScanningFinished();
        }
    }

    /**
     * Returns the stored list itself. It starts empty, and each successful scan replaces the
     * field.
     */
    public List<ScanResult> getFullWifiNetworkList() {
        return mFoundWiFis;
    }

    /**
     * Connects asynchronously with a 40000 ms timeout. It reports through connectToWiFiResult:
     * success with an empty reason, or failure with the error code's string form.
     */
    public void connectToWiFi(String ssid, String password) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    WifiUtils.withContext(getApplicationContext())
                            .connectWith(ssid, password)
                            .setTimeout(40000)
                            .onConnectionResult(new ConnectionSuccessListener()
                            {
                                @Override
                                public void success() {
                                    connectToWiFiResult(ssid, true, "");
                                }

                                @Override
                                public void failed (@NonNull ConnectionErrorCode errorCode){
                                    connectToWiFiResult(ssid, false, errorCode.toString());
                                }
                            }).start();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void addMediaFileToGallery(String path) {
        try {
            // m_mediaScanner is created in onCreate, so this check only skips calls made before
            // that point.
            if (m_mediaScanner != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // While paused, or before the scanner has connected after resume, a
                        // one-off connection scans the file instead.
                        if (m_mediaScanner.isConnected()) {
                            m_mediaScanner.scanFile(path, null);
                        }
                        else {
                            // The static scanFile opens its own connection and closes it after the
                            // scan. The null MIME types let the scanner infer the type from the
                            // file extension.
                            MediaScannerConnection.scanFile(BaseActivity.this, new String[] { path }, null, null);
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the in-app review flow on the UI thread. In debug mode FakeReviewManager is used, which
     * completes without showing the real dialog. Failures are only logged, and nothing is reported
     * to native code.
     */
    public void requestAppReview(boolean debug) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ReviewManager manager;

                    if (debug) {
                        manager = new FakeReviewManager(BaseActivity.this);
                    }
                    else {
                        manager = ReviewManagerFactory.create(BaseActivity.this);
                    }

                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // We got the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            // launchReviewFlow needs the ReviewInfo just returned, so the two
                            // calls must run in this order inside the first listener.
                            Task<Void> flow = manager.launchReviewFlow(BaseActivity.this, reviewInfo);
                            flow.addOnCompleteListener(task2 -> {
                                Log.d("BA", "Review");
                                // The flow has finished. The API does not indicate whether the user
                                // reviewed or not, or even whether the review dialog was shown. Thus, no
                                // matter the result, we continue our app flow.
                            });
                        } else {
                            Log.d("BA", "Review exception: "+task.getException().toString());
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Depends on Purchases.configure in onCreate, which runs only when getRevCatApiKey returned a
     * key.
     */
    public String getIAPUserId() {
        return Purchases.getSharedInstance().getAppUserID();
    }

    /**
     * Reports an entitlement to native code by its identifier, which fills the callback's
     * offeringId parameter. The expiry is formatted with the pattern above in the device's time
     * zone. Entitlements without an expiry date are sent with 0000-00-00 00:00:00 instead.
     */
    private void handleEntitlementInfo(EntitlementInfo entitlementInfo) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        if (entitlementInfo.getExpirationDate() != null) {
            String dateExpiredString = formatter.format(entitlementInfo.getExpirationDate());

            productActivated(entitlementInfo.getIdentifier(), dateExpiredString);
        }
        else {
            productActivated(entitlementInfo.getIdentifier(), "0000-00-00 00:00:00");
        }
    }

    /**
     * Fetches current offerings, then buys the package named packageId inside offeringId. After a
     * purchase, it looks up the entitlement whose identifier equals offeringId, so activation is
     * reported only when the two share an identifier. Errors from either step are reported as
     * purchase errors for offeringId.
     */
    public void purchaseProduct(String offeringId, String packageId) {
        runOnUiThread(new Runnable() {
                 public void run() {
                     Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                         @Override
                         public void onReceived(@NonNull Offerings offerings) {
                             if (offerings != null) {
                                 Offering offering =  offerings.get(offeringId);
                                 Package selPackage = offering.getPackage(packageId);
                                 // purchasePackage takes this activity because the store's billing
                                 // sheet is shown on top of it.
                                 Purchases.getSharedInstance().purchasePackage(BaseActivity.this, selPackage, new PurchaseCallback() {
                                     @Override
                                     public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                                         try {
                                             EntitlementInfo e = customerInfo.getEntitlements().get(offeringId);
                                             if (e != null && e.isActive()) {
                                                 handleEntitlementInfo(e);
                                             }
                                         }
                                         catch (Exception exc) {
                                             exc.printStackTrace();
                                         }
                                     }

                                     @Override
                                     public void onError(@NonNull PurchasesError purchasesError, boolean userCancelled) {
                                         productError(offeringId, "purchase", purchasesError.getMessage());
                                     }
                                 });
                             }
                         }

                         @Override
                         public void onError(@NonNull PurchasesError purchasesError) {
                             productError(offeringId, "purchase", purchasesError.getMessage());
                         }
                     });
                 }
             });

    }

    /**
     * Restores purchases and reports each active entitlement. When none is found, or reading them
     * throws before one is found, a restore error with No product found. is sent.
     */
    public void restorePurchases() {
        runOnUiThread(new Runnable() {
            public void run() {
                Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
                    @Override
                    public void onReceived(CustomerInfo customerInfo) {
                        boolean foundActiveEntitlement = false;

                        try {
                            for (EntitlementInfo e : customerInfo.getEntitlements().getActive().values()) {
                                if (e != null && e.isActive()) {
                                    foundActiveEntitlement = true;
                                    handleEntitlementInfo(e);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (!foundActiveEntitlement) {
                            productError("", "restore", "No product found.");
                        }
                    }

                    @Override
                    public void onError(@NonNull PurchasesError purchasesError) {
                        productError("", "restore", purchasesError.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Reports each available package as a map of strings through productOfferingReceived, one call
     * per package. A non-empty offeringId limits the report to that offering and sends an offering
     * error when it does not exist. An empty id walks all offerings and passes each offering's own
     * key. An exception stops the walk after the packages already sent.
     */
    public void requestProducts(String offeringId) {
        runOnUiThread(new Runnable() {
            public void run() {
                Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                    @Override
                    public void onReceived(@NonNull Offerings offerings) {
                        if (offerings != null) {
                            try {
                                if (!"".equals(offeringId)) {
                                    Offering offering =  offerings.get(offeringId);

                                    if (offering != null) {
                                        for (Package p : offering.getAvailablePackages()) {
                                            HashMap<String, String> productInfo = new HashMap<>();

                                            productInfo.put("identifier", p.getIdentifier());
                                            productInfo.put("offering", p.getOffering());
                                            productInfo.put("packageType", p.getPackageType().getIdentifier());
                                            StoreProduct product = p.getProduct();
                                            productInfo.put("description", product.getDescription());
                                            // Optional fields such as freeTrialPeriod, introPrice
                                            // or subPeriod can be null for products without them
                                            // and are stored as null values.
                                            productInfo.put("freeTrialPeriod", product.getFreeTrialPeriod());
                                            productInfo.put("iconUrl", product.getIconUrl());
                                            productInfo.put("introPrice", product.getIntroductoryPrice());
                                            productInfo.put("introPricePeriod", product.getIntroductoryPricePeriod());
                                            productInfo.put("price", product.getPrice());
                                            productInfo.put("priceCurrencyCode", product.getPriceCurrencyCode());
                                            productInfo.put("sku", product.getSku());
                                            productInfo.put("subPeriod", product.getSubscriptionPeriod());
                                            productInfo.put("title", product.getTitle());
                                            // The type is the product type's string form, for
                                            // example SUBS or INAPP.
                                            productInfo.put("type", product.getType().toString());

                                            productOfferingReceived(offeringId, productInfo);
                                        }
                                    }
                                    else {
                                        productError(offeringId,"offering", "no offerings available.");
                                    }
                                }
                                else {
                                    // just get all offerings
                                    for (Map.Entry<String, Offering> entry : offerings.getAll().entrySet()) {
                                        for (Package p : entry.getValue().getAvailablePackages()) {
                                            HashMap<String, String> productInfo = new HashMap<>();

                                            productInfo.put("identifier", p.getIdentifier());
                                            productInfo.put("offering", p.getOffering());
                                            productInfo.put("packageType", p.getPackageType().getIdentifier());
                                            StoreProduct product = p.getProduct();
                                            productInfo.put("description", product.getDescription());
                                            productInfo.put("freeTrialPeriod", product.getFreeTrialPeriod());
                                            productInfo.put("iconUrl", product.getIconUrl());
                                            productInfo.put("introPrice", product.getIntroductoryPrice());
                                            productInfo.put("introPricePeriod", product.getIntroductoryPricePeriod());
                                            productInfo.put("price", product.getPrice());
                                            productInfo.put("priceCurrencyCode", product.getPriceCurrencyCode());
                                            productInfo.put("sku", product.getSku());
                                            productInfo.put("subPeriod", product.getSubscriptionPeriod());
                                            productInfo.put("title", product.getTitle());
                                            productInfo.put("type", product.getType().toString());

                                            productOfferingReceived(entry.getKey(), productInfo);
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull PurchasesError purchasesError) {
                        productError(offeringId, "offering", purchasesError.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Static, so it can run without an activity instance. The token is kept in mFbToken and passed
     * to native code immediately.
     */
    public static void updateFirebaseToken(String token)
    {
        mFbToken = token;
        updateFirebaseTokenNative(mFbToken);
    }

    /**
     * While false, dispatchKeyEvent leaves volume keys to default handling, and the system changes
     * the volume.
     */
    private boolean mHandleVolumeKeys = false;

    public void setHandleVolumeKeys(boolean enabled) {
        mHandleVolumeKeys = enabled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With handling on, a volume key press is offered to native code on ACTION_DOWN only. A
        // true result consumes it here. Otherwise, and for key-up events, the event continues to
        // default dispatch.
        if(mHandleVolumeKeys) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (handleVolumeUpKey()) {
                            return true;
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (handleVolumeDownKey()) {
                            return true;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    // ---------------------------------------------------------------------------------------------
    // native methods
    // ---------------------------------------------------------------------------------------------
    public static native String getAppName();
    /**
     * A null API key from this method disables RevenueCat setup in onCreate. The native callbacks
     * below are often invoked from UI-thread sources such as broadcast receivers, runOnUiThread
     * blocks and RevenueCat listeners.
     */
    public native String getRevCatApiKey();

    /**
     * filePaths and fileUrls are parallel lists, with entry i of one matching entry i of the
     * other. Both are empty on cancel or failure.
     */
    public native void finishedFilePicking(List<String> filePaths, List<String> fileUrls, int serviceId);
    /**
     * statusCode follows checkDownloadStatus: 0 success with a URI, 1 failed, 2 running, 3 other.
     * downloadId is -1 when enqueueing failed.
     */
    public native void notifyBackgroundDownloadFinished(long downloadId, String filePath, int statusCode);
    /**
     * Called for launch URIs with the resolved path, which may be null when
     * ActivityResultHelper.getPath cannot resolve one.
     */
    public native void notifyAboutNewUrl(String fileURL, String filePath, boolean locallyAvailable);
    /**
     * Receives the key stored by getAccessToDirectory and the granted tree URI as a string.
     */
    public native void notifyAboutNewDocumentTreeAccess(String key, String fileURL);
    public static native void updateFirebaseTokenNative(String token);
    /**
     * reason is empty on success; on failure it holds the WifiUtils error code's text.
     */
    public native void connectToWiFiResult(String ssid, boolean success, String reason);
    public native void wifiScanningFinished();

    /**
     * expiresAt is the formatted expiry, or 0000-00-00 00:00:00 for entitlements without one.
     */
    public native void productActivated(String offeringId, String expiresAt);
    public native void productOfferingReceived(String offeringId, HashMap<String, String> productInfo);
    /**
     * errorType is purchase, restore or offering, matching the flow that failed. offeringId may be
     * empty.
     */
    public native void productError(String offeringId, String errorType, String errorString);

    /**
     * Returning true consumes the volume key press; false lets the system handle it.
     */
    public static native boolean handleVolumeUpKey();
    public static native boolean handleVolumeDownKey();

}
