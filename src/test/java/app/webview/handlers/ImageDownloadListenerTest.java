/*
 * Exercises the download listener that MainActivity installs with three kinds of link. A base64
 * data URI image is saved straight to the shared Pictures collection. Before Android 10 the same
 * image is held until storage permission is granted and is then written to Downloads. A network
 * link is queued with the DownloadManager. Results are read from Robolectric's content resolver,
 * download manager, file system and toast shadows.
 */
package app.webview.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;

import app.disawarplay09.online.MainActivity;
import app.disawarplay09.online.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadListenerTest {

    // A 1x1 PNG.
    static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);
    /**
     * The same bytes re-encoded without line breaks, so the listener's decoding can be checked
     * byte for byte against PNG.
     */
    static final String DATA_URI = "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP);

    MainActivity activity;
    ImageDownloadListener listener;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listener = (ImageDownloadListener) shadowOf(activity.webView).getDownloadListener();
    }

    @Test
    public void dataImageIsSavedToPicturesAtOnce() {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The insert is expected to return the first row ID, 1, so bytes written to that URI are
        // captured here.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);

        // A data URI is saved at once, with no content disposition and a zero length.
        listener.onDownloadStart(DATA_URI, "UA", "", "image/png", 0);
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("qr_code.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // Saved under a folder named after the app inside Pictures.
        assertEquals("Pictures/" + activity.getString(R.string.app_name), values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(PNG, written.toByteArray());
        assertEquals("QR Code Saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brokenDataUriShowsAnError() {
        // The body is not valid base64, so decoding fails and only an error toast results.
        listener.onDownloadStart("data:image/png;base64,@@not base64@@", "UA", "", "image/png", 0);
        assertEquals("Error Saving Image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beforeAndroid10TheImageWaitsForStoragePermissionThenGoesToDownloads() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 28 is Android 9, below the level where MediaStore's relative paths exist; finally
        // restores the real level for other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            listener.onDownloadStart(DATA_URI, "UA", "", "image/png", 0);
            // The image waits on the activity while the permission request is out.
            assertEquals(DATA_URI, activity.pendingImageData);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

            // The permission is granted to the app and the result is then fed in by hand, since no
            // system dialog answers under Robolectric.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qr_code.png");
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
        // Once served, the pending image is cleared.
        assertNull(activity.pendingImageData);
        assertEquals("QR Code Saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkLinkIsHandedToTheDownloadManager() {
        // A network link comes with the page's user agent and a content length; the listener hands
        // it to the DownloadManager rather than saving it itself.
        listener.onDownloadStart("https://example.com/code.png", "TestAgent", "", "image/png", 100);
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(Uri.parse("https://example.com/code.png"), request.getUri());
        assertEquals("image/png", request.getMimeType());
        assertEquals("qrcode.png", request.getTitle());
        // The page's user agent is passed on as a request header.
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/qrcode.png"));
        assertEquals("Downloading QR Code...", ShadowToast.getTextOfLatestToast());
    }
}
