/*
 * Downloads one URL per intent on the worker thread into a given file. It checks the status code
 * and content type before writing, then streams the body in 8192-byte buffers while broadcasting
 * progress. A stop or any IO failure removes the target file.
 */
package com.lorrania.pake;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download after another off the main thread, and
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED as local broadcasts that carry
 * the extras it was started with.
 */
public class FileDownloader extends WorkerService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra("com.lorrania.pake.extra.TO_PATH"));
        // Sent first, even when the existing file is kept without downloading.
        broadcast("DOWNLOADING", intent);
        // Without OVERWRITE a file already at TO_PATH is kept as the download.
        if (target.exists() && !intent.getBooleanExtra("com.lorrania.pake.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it also
            // ends as ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.lorrania.pake.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.lorrania.pake.extra.ACCEPT_HEADER"));
            // Any 4xx or 5xx status fails before the body is read, with a message such as HTTP 404
            // Not Found.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lorrania.pake.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html, while
            // the error message keeps the full header.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // The length is minus one when the server sends none, and it is passed on as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // The stop flag is checked before each read, so a stop takes effect at the next
                // buffer; a 20000-byte body takes at least three reads.
                for (int n; !this.stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // A copy of the intent carries the counts, so the request's own extras never
                    // gain progress fields.
                    broadcast("PROGRESS", new Intent(intent)
                            .putExtra("com.lorrania.pake.extra.PROGRESS_BYTES", done)
                            .putExtra("com.lorrania.pake.extra.TOTAL_BYTES", total));
                }
            }
            if (this.stopped) {
                target.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // The target is deleted even when it existed before an overwrite began.
            target.delete();
            broadcast("ERROR", new Intent(intent).putExtra("com.lorrania.pake.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
}
