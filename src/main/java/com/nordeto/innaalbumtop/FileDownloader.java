package com.nordeto.innaalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*******************************************************************************
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports
 * to AudioCacheService by local broadcasts that carry the extras of the start
 * intent (FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME among them).
 * CANCEL stops the download of its FROM_URI, whether it is running or queued.
 *******************************************************************************/

public class FileDownloader extends IntentService
{
    // URLs with a download queued or running, mapped to true once that download is cancelled
    private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because a queued intent would only reach
        // onHandleIntent after the running download finished. replace only marks a URL that is
        // queued or running, so a late CANCEL cannot stop a later download.
        String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FROM_URI");
        if (fromUrl != null) {
            if ("com.nordeto.innaalbumtop.FileDownloader.action.CANCEL".equals(intent.getAction()))
                downloads.replace(fromUrl, true);
            else downloads.put(fromUrl, false);
        }
        // The CANCEL intent is still queued, so the service stops after it; onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    private boolean isCancelled(String fromUrl) {
        return Boolean.TRUE.equals(downloads.get(fromUrl));
    }
    // Returns a broadcast with the given action and all extras of the start intent.
    private Intent result(Intent startIntent, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        return intent;
    }
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.nordeto.innaalbumtop.extra.TO_PATH");
        if ("com.nordeto.innaalbumtop.FileDownloader.action.CANCEL".equals(intent.getAction())
            || fromUrl == null || toPath == null) return;
        // The download goes to a part file first, so a cancelled or failed download leaves
        // neither a partial file nor a damaged earlier copy.
        File partFile = new File(toPath + ".part");
        try {
            if (isCancelled(fromUrl)) {
                send(result(intent, "com.nordeto.innaalbumtop.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            send(result(intent, "com.nordeto.innaalbumtop.FileDownloader.broadcast.DOWNLOADING"));
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra("com.nordeto.innaalbumtop.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                // A response of an unacceptable type, such as an HTML error page, is not saved.
                String contentType = connection.getContentType();
                ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                    "com.nordeto.innaalbumtop.extra.UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptableTypes != null) {
                    String mimeType = contentType.split(";")[0].trim();
                    for (String type : unacceptableTypes) {
                        if (type.equalsIgnoreCase(mimeType))
                            throw new IOException("Unacceptable content type " + mimeType);
                    }
                }
                long totalBytes = connection.getContentLength();
                long bytes = 0;
                long lastProgressTime = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) >= 0 && !isCancelled(fromUrl)) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Progress is reported at most twice a second, and when the end is reached.
                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= 500 || bytes == totalBytes) {
                            lastProgressTime = now;
                            Intent progress = result(intent,
                                "com.nordeto.innaalbumtop.FileDownloader.broadcast.PROGRESS");
                            progress.putExtra("com.nordeto.innaalbumtop.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("com.nordeto.innaalbumtop.extra.TOTAL_BYTES", totalBytes);
                            send(progress);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (isCancelled(fromUrl)) {
                partFile.delete();
                send(result(intent, "com.nordeto.innaalbumtop.FileDownloader.broadcast.CANCELLED"));
            } else if (partFile.renameTo(new File(toPath))) {
                send(result(intent, "com.nordeto.innaalbumtop.FileDownloader.broadcast.DOWNLOADED"));
            } else throw new IOException("Unable to write " + toPath);
        } catch (Exception e) {
            partFile.delete();
            Intent error = result(intent, "com.nordeto.innaalbumtop.FileDownloader.broadcast.ERROR");
            error.putExtra("com.nordeto.innaalbumtop.extra.ERROR_MESSAGE",
                (e.getMessage() != null) ? e.getMessage() : e.toString());
            send(error);
        } finally {
            downloads.remove(fromUrl);
        }
    }
}
