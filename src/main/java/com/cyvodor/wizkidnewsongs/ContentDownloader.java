/*
 * Copies an HTTP response body into a file, rejecting non-success answers and listed MIME types
 * before any byte is written. The listener first learns the total size and then gets progress
 * calls spaced at least its threshold apart, and it may stop the copy. The connection is
 * disconnected at the end in every case.
 */
package com.cyvodor.wizkidnewsongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, reporting the total size and the progress to a
 * DownloadListener, which can stop the download by answering true.
 */
public class ContentDownloader {
    public interface DownloadListener {
        /** Bytes between two progress reports. */
        int getThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long progress);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Writes the content at uri to dest. The file is written under a temporary name and renamed
     * when complete, so a failed or stopped download leaves no partial file behind.
     */
    public static void download(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // A status outside 200 to 299 throws before the body is read, so an error page never
            // lands in dest.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=utf-8" are dropped and the case is lowered, so
                // "Audio/MPEG; x=1" is compared as "audio/mpeg"; the collection must hold
                // lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            if (listener != null) {
                // An unknown length comes back as -1 and is reported as 0.
                listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            }
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // The temporary file sits beside dest, so song.mp3 is written as song.mp3.part and
            // then renamed within the same folder.
            File partial = new File(dest.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Example: with threshold 65536 and full 8192-byte reads, progress fires every
                    // eighth read, at 65536, 131072 and so on; a threshold of zero or less reports
                    // after every read.
                    if (listener != null && total - reported >= listener.getThreshold()) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            }
            // A stopped download returns normally, without an exception, and dest is not created.
            if (stopped) {
                partial.delete();
            } else if (!partial.renameTo(dest)) {
                partial.delete();
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            connection.disconnect();
        }
    }
}
