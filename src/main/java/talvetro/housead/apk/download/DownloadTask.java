/*
 * Downloads the apk of one download record, found by taskID as productId, into packagePath +
 * ".tmp" and renames it to packagePath once the byte count checks out. run reads the record, marks
 * it downloading, resumes from the temp file's length with a Range request, and streams the body
 * into the temp file while reporting whole-percent progress. It records the paused, exception or
 * completed status in AdInfoDB before the matching listener callback. pause sets a volatile flag
 * from another thread that the loop checks after each read. httpClient must be set before run;
 * taskListener may be null.
 */
package talvetro.housead.apk.download;

import android.util.Log;

import talvetro.housead.InterstitialHouseAdConfiguration;
import talvetro.housead.database.AdInfoDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 下载一条下载记录 (productId = taskID) 的apk: 先写入 packagePath + ".tmp", 已有临时文件时断点续传,
 * 完成后改名为 packagePath。下载状态同步写入数据库。
 */
public class DownloadTask implements Runnable {
    private static final String TAG = "InterstitialHouseAd_DownloadTask";

    private static final int BUFFER = 4096;

    /**
     * Key of the download record; every AdInfoDB lookup and status update uses it as productId.
     */
    public String taskID;
    /** 网络请求 */
    public HttpClient httpClient;
    public DownloadTaskListener taskListener;
    /** 是否显示下载进度/完成后弹出安装 */
    public volatile boolean showProgress;
    /** 是否为断点续传 */
    public boolean isRange;
    /** 下载记录, 在第一个回调之前设置 */
    public AdInfoDB.Item databaseItem;

    /** 是否要暂停的标志 */
    private volatile boolean mPauseRequired = false;

    public DownloadTask(String taskId) {
        this.taskID = taskId;
    }

    /**
     * 暂停下载 (下载线程在下一次读数据时停止并回调 onDownloadPause)
     */
    public void pause() {
        mPauseRequired = true;
    }

    @Override
    public void run() {
        // A record without jumpUrl or packagePath ends the task with onDownloadException and
        // leaves its status unchanged.
        databaseItem = AdInfoDB.queryDownloadItem(taskID);
        if (databaseItem == null || databaseItem.jumpUrl == null || databaseItem.packagePath == null) {
            Log.w(TAG, "no download record for " + taskID);
            if (taskListener != null) {
                taskListener.onDownloadException(this);
            }
            return;
        }
        AdInfoDB.updateDownloadStatus(taskID, AdInfoDB.STATUS_DOWNLOADING);

        File tmpFile = new File(databaseItem.packagePath + ".tmp");
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        HttpGet httpGet = null;
        boolean completed = false;
        try {
            tmpFile.getParentFile().mkdirs();
            // The length of an existing temp file is the resume offset; e.g. 1000 bytes on disk
            // requests "bytes=1000-".
            long downloaded = tmpFile.isFile() ? tmpFile.length() : 0;

            httpGet = new HttpGet(databaseItem.jumpUrl);
            // 关闭gzip等压缩
            httpGet.setHeader("Accept-Encoding", "identity");
            if (downloaded > 0) {
                // 断点续传，跳过已经下载好的部分
                httpGet.setHeader("Range", "bytes=" + downloaded + "-");
            }
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only 200 and 206 continue; any other status throws into the catch, which records
            // STATUS_EXCEPTION and keeps the temp file for the next run (except after 416).
            if (statusCode == 200) {
                // 服务器从头返回
                downloaded = 0;
            } else if (statusCode != 206) {
                if (statusCode == 416) {
                    // 临时文件已不对应服务器上的文件, 下次从头下载
                    tmpFile.delete();
                }
                throw new IOException("status code " + statusCode);
            }
            // Decides append mode: true only when a non-empty temp file was resumed and the server
            // answered 206, since a 200 has already reset downloaded to 0.
            isRange = downloaded > 0;

            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity == null) {
                throw new IOException("entity is null");
            }
            long contentLength = httpEntity.getContentLength();
            // An unknown length (-1) gives total -1, which turns off both progress callbacks and
            // the size check; e.g. 1000 bytes on disk plus a 4000-byte 206 body gives total 5000.
            long total = contentLength > 0 ? downloaded + contentLength : -1;
            inputStream = httpEntity.getContent();
            outputStream = new FileOutputStream(tmpFile, isRange);

            if (taskListener != null) {
                taskListener.onDownloadStart(this);
            }

            byte[] buffer = new byte[BUFFER];
            // Starting at -1 makes the first percentage, even 0, get reported; after that a
            // callback fires only when the whole percentage changes.
            int lastProcess = -1;
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                // The check runs after a read, so the chunk just read is dropped; nothing is lost
                // because the next run resumes from the temp file's length.
                if (mPauseRequired) {
                    outputStream.close();
                    outputStream = null;
                    AdInfoDB.updateDownloadStatus(taskID, AdInfoDB.STATUS_PAUSE);
                    if (taskListener != null) {
                        taskListener.onDownloadPause(this);
                    }
                    return;
                }
                outputStream.write(buffer, 0, len);
                downloaded += len;
                if (total > 0) {
                    // Multiplies in long before dividing; e.g. 2500 of 5000 bytes gives 50.
                    int process = (int) (downloaded * 100 / total);
                    if (process != lastProcess) {
                        lastProcess = process;
                        if (taskListener != null) {
                            taskListener.onDownloadChange(this, process, databaseItem.downloadType);
                        }
                    }
                }
            }
            outputStream.close();
            outputStream = null;
            // A body shorter or longer than announced throws and keeps the temp file, so the next
            // run resumes from it.
            if (total > 0 && downloaded != total) {
                throw new IOException("size mismatch " + downloaded + "/" + total);
            }

            File apkFile = new File(databaseItem.packagePath);
            // Removes any earlier file at packagePath so the rename does not depend on how the
            // platform treats an existing target.
            apkFile.delete();
            if (!tmpFile.renameTo(apkFile)) {
                throw new IOException("rename failed " + tmpFile);
            }
            AdInfoDB.updateDownloadStatus(taskID, AdInfoDB.STATUS_COMPLETED);
            if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                Log.d(TAG, "downloaded " + databaseItem.jumpUrl + " -> " + apkFile);
            }
            completed = true;
        } catch (Exception e) {
            e.printStackTrace();
            AdInfoDB.updateDownloadStatus(taskID, AdInfoDB.STATUS_EXCEPTION);
            if (taskListener != null) {
                taskListener.onDownloadException(this);
            }
        } finally {
            // The stream is still open here only when an exception cut the loop short; the pause
            // and normal paths close it and set it to null themselves.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Aborting before the input stream is closed means the close does not have to drain
            // the rest of the body, e.g. after a pause.
            if (httpGet != null) {
                // 不读完剩余内容直接释放连接
                httpGet.abort();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 在try之外回调, 回调中的异常不会被当作下载异常
        if (completed && taskListener != null) {
            taskListener.onDownloadComplete(this, databaseItem.downloadType);
        }
    }
}
