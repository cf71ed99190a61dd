/*
 * Receives a DownloadTask's progress on its download thread: start, whole-percent changes, then
 * pause, completion or an exception.
 */
package talvetro.housead.apk.download;

/**
 * apk下载任务回调 (在下载线程上调用)
 */
public interface DownloadTaskListener {
    void onDownloadStart(DownloadTask task);

    void onDownloadPause(DownloadTask task);

    void onDownloadComplete(DownloadTask task, String downloadType);

    void onDownloadException(DownloadTask task);

    void onDownloadCancel(DownloadTask task);

    void onDownloadChange(DownloadTask task, int process, String downloadType);
}
