/*
 * Downloads a response into AdUtils.cacheDirPath and passes the resulting File to onResult,
 * skipping the request when the file already exists. isCached resolves the expected file first;
 * downloadToFile takes the name from the Content-disposition header, the given name or the URL,
 * writes to a temporary file and renames it into place. Failures inside the download yield a null
 * File rather than an exception.
 */
package org.lorrilio.adcore.net.callback;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.lorrilio.adcore.utils.AdUtils;

public abstract class FileCallback extends NetCallback {
    private String fileName;
    private File targetFile;
    private String tempName;
    private File tempFile;

    @Override
    public final Object parseResponse(URLConnection connection) throws Exception {
        return downloadToFile(connection);
    }

    public FileCallback(Activity activity, String fileName) {
        super(activity);
        this.fileName = fileName;
    }

    public FileCallback(Activity activity) {
        super(activity);
    }

    /**
     * A bare fileName is looked up in AdUtils.cacheDirPath, where downloads are stored; a name with
     * "/" is taken as a path. If that file exists, onResult runs right here on the calling thread
     * and no request is made. A null fileName throws, which is swallowed, so the download goes ahead.
     */
    @Override
    public final boolean isCached() {
        try {
            targetFile = fileName.contains("/") ? new File(fileName) : new File(AdUtils.cacheDirPath, fileName);
            if(targetFile.exists()) {
                onResult(targetFile);
                return true;
            }
        } catch (Exception e) {
        }
        return super.isCached();
    }

    private File downloadToFile(URLConnection connection) throws IOException {
        File file = null;
        FileOutputStream fos = null;
        this.connection = connection;
        stream = connection.getInputStream();
        byte[] buf = new byte[2048];
        int len;
        try {
            stream = connection.getInputStream();
            Map<String, List<String>> headers = connection.getHeaderFields();
            // The header map is looked up with this exact key. For example, 'attachment;
            // filename="ad.mp4"; size=9' yields "ad.mp4" after the split, trim and unquoting, and
            // a header name overrides the constructor's.
            if (headers.containsKey("Content-disposition")) {
                String disposition = headers.get("Content-disposition").get(0);
                int at = disposition.indexOf("filename=");
                if (at >= 0) fileName = disposition.substring(at + 9).split(";")[0].trim().replace("\"", "");
            }
            if (TextUtils.isEmpty(fileName))
                fileName = AdUtils.getFileName(connection.getURL().toString());
            // Whatever the source, the file is created inside the cache directory, so a name
            // containing "/" goes through AdUtils.getFileName first.
            if (fileName.contains("/")) fileName = AdUtils.getFileName(fileName);

            // Keeps everything up to the last dot: "ad.mp4" becomes "ad.temp", while a name
            // without a dot becomes just "temp".
            tempName = fileName.substring(0, fileName.lastIndexOf(".") + 1) + "temp";

            File cacheDir = new File(AdUtils.cacheDirPath);

            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.w("lorrilio-ads", "failed to create file path");
                return null;
            } else {
                targetFile = new File(cacheDir, fileName);
                tempFile = new File(cacheDir, tempName);
                // A leftover temp file is deleted so the copy always starts empty; an existing
                // target is returned without reading the body.
                if(tempFile.exists()) {
                    tempFile.delete();
                }
                if(targetFile.exists()) {
                    return targetFile;
                }

                fos = new FileOutputStream(tempFile);
                while ((len = stream.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                // The target appears only through the rename, so it never holds a partial copy; if
                // the rename fails the method returns null.
                if (tempFile.renameTo(targetFile)) {
                    file = targetFile;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Nulling stream here keeps close() from closing it a second time.
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (IOException e) {
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return file;
    }


}
