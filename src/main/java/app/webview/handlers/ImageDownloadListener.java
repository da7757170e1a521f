/*
 * Handles downloads started from the WebView, saving them as a QR code image. A data:image URL is
 * Base64-decoded here and written either through MediaStore on Android 10 and up or straight into
 * the public Downloads folder, with a storage permission request on Android 6 to 9 first. Any
 * other URL is queued with the system DownloadManager under a fixed file name. The host's
 * pendingImageData field holds a data URI while the permission prompt is open.
 */
package app.webview.handlers;

import permissions.PermissionHelper;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.DownloadListener;
import android.widget.Toast;

import app.disawarplay09.online.MainActivity;
import app.disawarplay09.online.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import notifications.NotificationHelper;
import notifications.NotificationManagerWrapper;

public final class ImageDownloadListener implements DownloadListener {

    public final MainActivity host;
    public final MainActivity activity;

    /**
     * Argument order is activity then host, the reverse of AppChromeClient's constructor.
     */
    public ImageDownloadListener(MainActivity activity, MainActivity host) {
        this.activity = activity;
        this.host = host;
    }

    @Override
    public void onDownloadStart(String url, String ua, String cd, String mimeType, long contentLength) {

        // Inline image data has no address DownloadManager could fetch, so it is decoded in the
        // app.
        if (url.startsWith("data:image")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveDataUri(url);
            } else {
                // Android 6 to 9 need WRITE_EXTERNAL_STORAGE first; the URI is parked on the host
                // so it can be saved once the permission result arrives. Older versions hold it
                // from install.
                host.pendingImageData = url;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionHelper.requestPermissions(
                            host,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    );
                } else {
                    saveDataUri(url);
                }
            }
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // Sending the WebView's user agent makes the request look like the page's own client
            // to the server.
            request.addRequestHeader("User-Agent", ua);
            // Title and destination are fixed, so every network download is named qrcode.png
            // whatever the URL or MIME type.
            request.setTitle("qrcode.png");
            request.setDescription("Downloading QR Code...");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "qrcode.png");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(activity, "Downloading QR Code...", Toast.LENGTH_SHORT).show();
        }
    }

    public final void saveDataUri(String dataUri) {
        try {
            // Takes the text between the first and second comma as the Base64 payload:
            // "data:image/png;base64,AAAA" yields "AAAA"; a string with no comma is decoded whole.
            String base64Data = dataUri.contains(",") ? dataUri.split(",")[1] : dataUri;

            byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToMediaStore(imageBytes);
            } else {
                saveToDownloads(imageBytes);
            }

        } catch (Exception e) {
            Log.e("saveBase64Image", String.valueOf(e.getMessage()));
            Toast.makeText(activity, "Error Saving Image", Toast.LENGTH_SHORT).show();
        }
    }

    public final void saveToMediaStore(byte[] imageBytes) throws IOException {
        // On Android 10 and up the app's own MediaStore insert needs no storage permission; the
        // image lands in Pictures under a folder named after the app.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "qr_code.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        String relativePath = Environment.DIRECTORY_PICTURES + "/" + activity.getString(R.string.app_name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);

        ContentResolver resolver = activity.getContentResolver();
        // insert returns null when no row could be made, which leads to the error toast instead of
        // a write.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {

            try (OutputStream fos = resolver.openOutputStream(uri)) {
                // requireNonNull turns a null stream into a NullPointerException, which
                // saveDataUri catches and reports.
                Objects.requireNonNull(fos).write(imageBytes);
                fos.flush();
            }
            Toast.makeText(activity, "QR Code Saved!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Error Saving Image", Toast.LENGTH_SHORT).show();
        }

    }

    public final void saveToDownloads(byte[] imageBytes) throws IOException {

        boolean notificationsEnabled = true;
        int sdkInt = Build.VERSION.SDK_INT;
        int permissionState;
        // Notification branch of the permission check; only applies when the permission is POST_NOTIFICATIONS
        if (sdkInt < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            NotificationManagerWrapper wrapper = new NotificationManagerWrapper(activity);
            if (sdkInt >= Build.VERSION_CODES.N) {
                notificationsEnabled = NotificationHelper.areNotificationsEnabled(wrapper.notificationManager);
            } else {
                AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = activity.getApplicationInfo();
                String packageName = activity.getApplicationContext().getPackageName();
                int uid = appInfo.uid;
                try {
                    Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrow = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                    Integer op = (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);
                    if ((Integer) checkOpNoThrow.invoke(appOps, op, uid, packageName) != AppOpsManager.MODE_ALLOWED) {
                        notificationsEnabled = false;
                    }
                } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                        | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                }
            }
            permissionState = notificationsEnabled ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        } else {
            // Checks WRITE_EXTERNAL_STORAGE for this process's pid and uid.
            permissionState = activity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.os.Process.myPid(), android.os.Process.myUid());
        }

        // Without the permission a request is made and nothing is written in this call.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {

            PermissionHelper.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
            );
            return;
        }

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // The name is fixed, and FileOutputStream truncates, so each save replaces any earlier
        // qr_code.png.
        File imageFile = new File(downloadsDir, "qr_code.png");

        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            fos.write(imageBytes);
            fos.flush();
        }

        // Scanning makes the new file visible to gallery apps; null MIME type and callback leave
        // type detection to the scanner.
        MediaScannerConnection.scanFile(
                activity,
                new String[]{
                        imageFile.getAbsolutePath()},
                null,
                null
        );

        Toast.makeText(activity, "QR Code Saved!", Toast.LENGTH_SHORT).show();
    }

}
