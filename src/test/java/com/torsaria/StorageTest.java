/*
 * Exercises the activity's storage bridge under Robolectric: file pickers, camera capture,
 * document-tree access, writing inside a tree, opening descriptors, and reading names and
 * extensions from URIs. Each test first calls launch(null). It then makes the activity start an
 * intent for a result, takes that intent with nextPicker, and feeds a result back through
 * receiveResult. Finally it checks the calls the activity made by name with assertLastCall or
 * calls. The document and tree helpers build external-storage provider URIs with a "primary:" id,
 * and storage gives the file on disk that such an id is expected to map to.
 */
package com.torsaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.torsaria.standin.ExternalStorageProvider;
import com.torsaria.standin.NativeSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StorageTest extends AppTest {
    /**
     * For example, document("a.gpx") carries the id "primary:a.gpx", which the pickers below must
     * resolve to storage("a.gpx") under the external storage directory.
     */
    private static Uri document(String relativePath) {
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + relativePath);
    }

    /**
     * Tree URIs are what getAccessToDirectory grants and what writeFileInDocumentTree and
     * openSAFFile take as the folder to work in.
     */
    private static Uri tree(String relativePath) {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + relativePath);
    }

    private static File storage(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath);
    }

    /**
     * Robolectric removes the intent it returns, so a test calls this once per intent it expects
     * the activity to start.
     */
    private IntentForResult nextPicker() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Reads through the Linux /proc/self/fd link, so a raw descriptor number from the activity can
     * be checked without wrapping it in a stream.
     */
    private static String read(int fd) throws Exception {
        return new String(Files.readAllBytes(new File("/proc/self/fd/" + fd).toPath()));
    }

    @Test
    public void filePickerReportsSinglePickManyPicksAndCancel() {
        launch(null);
        // The request id 7 comes back as the last argument of every finishedFilePicking call
        // below; with 1 in the third place the picker opens documents and allows several picks.
        activity.showFilePicker(7, 0, 1, "a.gpx", "*/*");
        IntentForResult picker = nextPicker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // A single pick arrives in setData; the first list holds the resolved file path and the
        // second the URI as given.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document("a.gpx")));
        assertLastCall("finishedFilePicking", Collections.singletonList(storage("a.gpx").getPath()),
                Collections.singletonList(document("a.gpx").toString()), 7);

        // Several picks arrive as ClipData; the item with the unknown "nowhere" authority is
        // dropped from both lists, so only b.gpx is reported. The same picker intent is reused, so
        // one request can be answered more than once.
        ClipData clip = ClipData.newRawUri("", document("b.gpx"));
        clip.addItem(new ClipData.Item(Uri.parse("content://nowhere/c.gpx")));
        Intent many = new Intent();
        many.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, many);
        assertLastCall("finishedFilePicking", Collections.singletonList(storage("b.gpx").getPath()),
                Collections.singletonList(document("b.gpx").toString()), 7);

        // A cancel still calls finishedFilePicking with the request id, only with two empty lists.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertLastCall("finishedFilePicking", Collections.emptyList(), Collections.emptyList(), 7);

        // With 2 in the third place the picker creates a document instead of opening one.
        activity.showFilePicker(8, 0, 2, "new.gpx", "*/*");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, nextPicker().intent.getAction());
    }

    @Test
    public void filePickerShowsErrorForSinglePickWithoutPath() {
        launch(null);
        // The third argument 0 is a pick of one file, and the picked URI below has an authority
        // that gives no file path.
        activity.showFilePicker(9, 0, 0, "", "*/*");
        shadowOf(activity).receiveResult(nextPicker().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/x")));
        // An alert dialog is shown, and native code still hears back with empty lists, so it does
        // not wait forever.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertLastCall("finishedFilePicking", Collections.emptyList(), Collections.emptyList(), 9);
    }

    @Test
    public void captureReportsPhotoAndVideoPaths() {
        launch(null);
        // The camera is expected to write into the app's own DCIM folder on external storage.
        String dcim = activity.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
        // The photo is taken first and the video second, so calls index 0 belongs to the photo and
        // index 1 to the video.
        for (boolean video : new boolean[] { false, true }) {
            if (video) {
                activity.captureVideo(4, "clip", "");
            }
            else {
                activity.takePicture(3, "photo", "");
            }
            IntentForResult camera = nextPicker();
            assertEquals(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            // EXTRA_OUTPUT is a FileProvider content URI under external_files/DCIM whose name
            // starts with the prefix passed in.
            String output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).toString();
            assertTrue(output, output.startsWith("content://com.torsaria.fileprovider/external_files/DCIM/" + (video ? "clip" : "photo")));

            // The camera result has no data Intent, so the activity must report the path it chose
            // before starting the camera.
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
            NativeSide.Call call = calls("finishedFilePicking").get(video ? 1 : 0);
            String path = ((List<?>) call.args[0]).get(0).toString();
            assertTrue(path, path.startsWith(dcim + "/" + (video ? "clip" : "photo")) && path.endsWith(video ? ".mp4" : ".jpg"));
            assertEquals(Collections.singletonList("file://" + path), call.args[1]);
            assertEquals(video ? 4 : 3, call.args[2]);
        }
    }

    @Test
    public void directoryAccessReportsGrantedTree() {
        launch(null);
        activity.getAccessToDirectory("maps", "");
        IntentForResult picker = nextPicker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The result Intent carries the tree the user picked; "maps" is only the name the request
        // was made under.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree("Maps")));
        assertLastCall("notifyAboutNewDocumentTreeAccess", "maps", tree("Maps").toString());
        // The grant is persisted with both read and write access, so the tree stays usable after a
        // restart.
        UriPermission grant = activity.getContentResolver().getPersistedUriPermissions().get(0);
        assertEquals(tree("Maps"), grant.getUri());
        assertTrue(grant.isReadPermission() && grant.isWritePermission());

        activity.getAccessToDirectory("other", "");
        // A cancelled tree pick sends no notification, so the count stays at the single call from
        // the first pick.
        shadowOf(activity).receiveResult(nextPicker().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, calls("notifyAboutNewDocumentTreeAccess").size());
    }

    @Test
    public void writeFileInDocumentTreeMakesFoldersAndFiles() throws Exception {
        launch(null);
        storage("Maps").mkdirs();
        String tree = tree("Maps").toString();

        // The missing folders a and b are created on the way, and the returned URI is a document
        // within the tree with the id "primary:Maps/a/b/c.txt".
        ExternalFileInfoObject file = activity.writeFileInDocumentTree("a/b/c.txt", tree, false, "text/plain");
        assertEquals("c.txt", file.filename);
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree("Maps"), "primary:Maps/a/b/c.txt").toString(), file.uri);
        assertTrue(storage("Maps/a/b/c.txt").isFile());

        // A trailing slash asks for a folder: the filename comes back empty and the URI has no
        // trailing slash.
        ExternalFileInfoObject folder = activity.writeFileInDocumentTree("a/b/", tree, false, "text/plain");
        assertEquals("", folder.filename);
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree("Maps"), "primary:Maps/a/b").toString(), folder.uri);

        // When c.txt exists and overwrite is false, a new file is made with "_0" before the
        // extension.
        assertEquals("c_0.txt", activity.writeFileInDocumentTree("a/b/c.txt", tree, false, "text/plain").filename);
        assertTrue(storage("Maps/a/b/c_0.txt").isFile());

        Files.write(storage("Maps/a/b/c.txt").toPath(), "old".getBytes());
        // With overwrite true the existing c.txt keeps its name and is truncated, so the three
        // bytes of "old" are gone.
        assertEquals("c.txt", activity.writeFileInDocumentTree("a/b/c.txt", tree, true, "text/plain").filename);
        assertEquals(0, storage("Maps/a/b/c.txt").length());

        // An unknown tree gives an object with an empty URI and an empty filename rather than an
        // exception.
        ExternalFileInfoObject failed = activity.writeFileInDocumentTree("a.txt", "content://nowhere/tree/x", false, "text/plain");
        assertEquals(Arrays.asList("", ""), Arrays.asList(failed.uri, failed.filename));
    }

    @Test
    public void descriptorsForFilesDirectoriesAndProviderUris() throws Exception {
        launch(null);
        storage("Maps").mkdirs();
        Files.write(storage("Maps/d.txt").toPath(), "document".getBytes());
        // A document URI opened in mode "r" needs no name or type, so both are passed empty.
        assertEquals("document", read(activity.openSAFFile("", "", document("Maps/d.txt").toString(), "r")));

        // With a tree URI and mode "w", new.txt is created in the tree root and a writable
        // descriptor is returned.
        int fd = activity.openSAFFile("new.txt", "text/plain", tree("Maps").toString(), "w");
        Files.write(new File("/proc/self/fd/" + fd).toPath(), "written".getBytes());
        assertEquals("written", new String(Files.readAllBytes(storage("Maps/new.txt").toPath())));

        File local = new File(activity.getFilesDir(), "e.txt");
        Files.write(local.toPath(), "local".getBytes());
        // uriFromLocalFilename turns a path inside the app's files directory into a URI that
        // getFileDescriptorForUri can open.
        assertEquals("local", read(activity.getFileDescriptorForUri(activity.uriFromLocalFilename(local.getPath()), "r")));

        // Both openers return -1 for a URI no provider answers, instead of throwing.
        assertEquals(-1, activity.getFileDescriptorForUri("content://nowhere/x", "r"));
        assertEquals(-1, activity.openSAFFile("", "", "content://nowhere/x", "r"));
    }

    @Test
    public void fileNameAndExtensionOfUris() throws Exception {
        launch(null);
        // A file URI gives back its full path, while the content URI below gives only the file's
        // display name.
        assertEquals("/sdcard/a.gpx", activity.getFileNameFromUri("file:///sdcard/a.gpx"));
        File local = new File(activity.getFilesDir(), "track.gpx");
        Files.write(local.toPath(), "x".getBytes());
        String content = activity.uriFromLocalFilename(local.getPath());
        assertEquals("track.gpx", activity.getFileNameFromUri(content));

        // The file is created so that the document URI below points at something that exists.
        storage("b.png").createNewFile();
        assertEquals("png", activity.getFileExtensionFromUri(document("b.png").toString()));
        // The extension comes back without its dot, and a plain path is accepted as well as a URI.
        assertEquals("gpx", activity.getFileExtensionFromUri("/sdcard/a.gpx"));
    }
}
