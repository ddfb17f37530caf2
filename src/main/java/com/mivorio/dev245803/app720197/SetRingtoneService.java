/*
 * Runs each request on the IntentService worker thread and answers it with one broadcast.
 * onHandleIntent reads the extras and checks the item. store copies the bytes from open into a new
 * media store entry and returns that entry's URI. That URI then becomes the system default for the
 * requested type. Any IOException or RuntimeException along this path ends in the ERROR broadcast.
 */
package com.mivorio.dev245803.app720197;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.mivorio.dev245803.app720197.SetRingtoneService";
    public static final String EXTRA_AUDIO_ITEM = P + ".AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = P + ".AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = P + ".RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = P + ".RINGTONE_SET";
    public static final String BROADCAST_ERROR = P + ".ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Starts as ERROR so that a missing item, a live stream or a thrown exception all report
        // failure. Only the last step of the try block changes it.
        String action = BROADCAST_ERROR;
        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra sets the item as the phone ringtone.
            final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // A live stream has no fixed set of bytes to copy, so it falls through and ERROR is
            // sent.
            if (item != null && !item.isLiveStream()) {
                final Uri uri = store(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Exactly one broadcast goes out for every intent, whether it succeeded or failed.
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private Uri store(final AudioItem item, final String folder, final int type) throws IOException {
        // Every type other than alarm and notification, including TYPE_RINGTONE, goes to the
        // ringtones folder.
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        final String guessed = URLUtil.guessFileName(item.uri, null, null);
        // URLUtil gives a name without a known extension the ".bin" suffix. For example,
        // ".../track" becomes "track.bin". In that case the name is guessed again with audio/mpeg,
        // which gives it a matching audio extension.
        final String fileName = guessed.endsWith(".bin") ? URLUtil.guessFileName(item.uri, null, "audio/mpeg") : guessed;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, so the file is offered only in the picker for
        // its type. IS_MUSIC false keeps it out of music listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri uri;
        try (InputStream in = open(item, folder)) {
            // From API 29 the row is inserted first and the bytes are written through the media
            // store. Older versions write the file directly and register its path afterwards.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Media store refused " + fileName);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored. If the folder cannot be created, the
                // FileOutputStream below throws instead.
                dir.mkdirs();
                final File file = new File(dir, fileName);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // Removes any row with the same path, so setting the same file again does not
                // leave two media entries for it.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                uri = resolver.insert(table, values);
            }
        }
        // Needed for the pre-29 branch, whose insert result is not checked inside that branch.
        if (uri == null) {
            throw new IOException("Media store refused " + fileName);
        }
        return uri;
    }

    /** The track's bytes: from the assets, a device file, or downloaded. */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "sounds" and uri "bell.mp3" the asset path is "sounds/bell.mp3". A null
            // or empty folder uses the uri alone.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            final HttpURLConnection connection = HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000);
            // The stream is closed by the try-with-resources in store, just as it is for the other
            // sources.
            return connection.getInputStream();
        }
        if (item.uri.startsWith("content:")) {
            return getContentResolver().openInputStream(Uri.parse(item.uri));
        }
        // A "file:" URI is reduced to its path. Any other string is opened as a plain file path.
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1. Both streams stay open here and are
        // closed by the caller.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
