/*
 * Unlike Android's DownloadManager, which downloads in the background and reports pending or
 * running states, enqueue here fetches the URL on the calling thread before returning. A query
 * made right after enqueue therefore already sees the final status, with bytes downloaded so far
 * equal to the total size.
 */
package standin;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Pair;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's DownloadManager, a device service: a Robolectric shadow, registered in
 * robolectric.properties, that fetches each request's URL at once, with the request's headers,
 * into a local file, and then reports the download successful (or failed) when queried.
 */
@Implements(DownloadManager.class)
public class DownloadManagerStandIn {

    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, Object[]> downloads = new ConcurrentHashMap<>();

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        List<Pair<String, String>> headers = ReflectionHelpers.getField(request, "mRequestHeaders");
        Object[] download = {DownloadManager.STATUS_FAILED, null, 0L};
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            for (Pair<String, String> header : headers) {
                connection.setRequestProperty(header.first, header.second);
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File file = File.createTempFile("download", null);
                try (InputStream in = connection.getInputStream()) {
                    long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    download = new Object[] {DownloadManager.STATUS_SUCCESSFUL, Uri.fromFile(file).toString(), size};
                }
            }
        } catch (IOException e) {
            // the download stays failed
        }
        long id = nextId.getAndIncrement();
        downloads.put(id, download);
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        for (long id : ids) {
            Object[] download = downloads.get(id);
            if (download != null) {
                cursor.addRow(new Object[] {id, download[0], download[1], download[2], download[2]});
            }
        }
        return cursor;
    }
}
