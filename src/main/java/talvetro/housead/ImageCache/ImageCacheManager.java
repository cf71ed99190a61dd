/*
 * Keeps ad images as files named after an md5 of their URL under AD_PICTURE_ROOT_PATH.
 * downloadImage fetches the missing ones on the general pool, one loop at a time under
 * mDownloadLock, writing each to a ".tmp" file and renaming it when complete. getImageCache walks
 * BlockConfigManager.adConfigBeanList round-robin and returns the next ad whose file exists, and
 * cleanImageCache deletes leftover temp files and images older than IMAGE_CACHE_LIFETIME. An image
 * counts as cached only when its final file exists.
 */
package talvetro.housead.ImageCache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import talvetro.housead.InterstitialHouseAdConfiguration;
import talvetro.housead.BlockConfigManager;
import talvetro.housead.bean.AdConfigBean;
import talvetro.housead.listener.InterstitialHouseAdImageListener;
import talvetro.housead.utility.ContextUtil;
import talvetro.housead.utility.ThreadPoolExecutorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告图片缓存: 图片存于 AD_PICTURE_ROOT_PATH, 文件名为图片地址的md5
 */
public class ImageCacheManager {

    private static final String TAG = "InterstitialHouseAd_ImageCacheManager";

    private static ImageCacheManager sInstance;

    /**
     * Lets postResult deliver download results on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** 同一时间只有一个下载循环, 两次请求不会写同一个临时文件 */
    private final Object mDownloadLock = new Object();

    /** 下一次展示从列表的这个位置开始找 */
    private int mShowIndex = 0;

    private ImageCacheManager() {

    }

    public static synchronized ImageCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new ImageCacheManager();
        }
        return sInstance;
    }

    /**
     * 图片的本地路径
     */
    public String getImagePath(AdConfigBean adConfigBean) {
        // A null bean or empty imageUrl has no path; callers treat that as not cached and skip the
        // download.
        if (adConfigBean == null || TextUtils.isEmpty(adConfigBean.imageUrl)) {
            return null;
        }
        // The name depends only on the URL, so ads sharing an image share one file and download it
        // once.
        return InterstitialHouseAdConfiguration.AD_PICTURE_ROOT_PATH + ContextUtil.md5(adConfigBean.imageUrl);
    }

    /**
     * 图片是否已缓存
     */
    public boolean isImageCached(AdConfigBean adConfigBean) {
        String path = getImagePath(adConfigBean);
        // isFile means a directory at that path, or no file yet, counts as not cached.
        return path != null && new File(path).isFile();
    }

    /**
     * 删除过期(超过 IMAGE_CACHE_LIFETIME)的图片和未下载完的临时文件
     */
    public void cleanImageCache() {
        // listFiles gives null when the folder does not exist or cannot be read, so there is
        // nothing to clean.
        File[] files = new File(InterstitialHouseAdConfiguration.AD_PICTURE_ROOT_PATH).listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            // Age comes from lastModified: with the seven-day lifetime, an image written eight
            // days ago is deleted, and any ".tmp" file goes at once.
            if (file.getName().endsWith(".tmp")
                    || now - file.lastModified() > InterstitialHouseAdConfiguration.IMAGE_CACHE_LIFETIME) {
                file.delete();
            }
        }
    }

    /**
     * 轮流取下一条图片已缓存的广告
     *
     * @return 广告 或者 null
     */
    public synchronized AdConfigBean getImageCache() {
        // Reads the shared list once so a list published meanwhile cannot change size mid-loop.
        List<AdConfigBean> list = BlockConfigManager.adConfigBeanList;
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            // With 3 ads and mShowIndex 2, this checks 2, 0, 1; picking 2 sets mShowIndex to 3,
            // and the next call starts at 3 % 3 = 0, so the modulo also keeps a stale index valid
            // after a shorter list arrives.
            int index = (mShowIndex + i) % list.size();
            AdConfigBean adConfigBean = list.get(index);
            if (isImageCached(adConfigBean)) {
                mShowIndex = index + 1;
                return adConfigBean;
            }
        }
        // No ad in the list has a cached image.
        return null;
    }

    /**
     * 下载列表中未缓存的图片; 至少一张图片在本地时回调 onDownloadSuccess, 否则 onDownloadFailed。回调在主线程
     */
    public void downloadImage(String appkey, Context context, final List<AdConfigBean> list, final InterstitialHouseAdImageListener listener) {
        // Reported as failure -1 through the main thread, without calling onDownloadStart.
        if (list == null || list.isEmpty()) {
            postResult(listener, false, -1);
            return;
        }
        if (listener != null) {
            // Runs on the caller's thread, before the task is queued.
            listener.onDownloadStart();
        }
        // A copy, so changes the caller makes to its list after this returns do not affect the
        // loop.
        final List<AdConfigBean> beans = new ArrayList<AdConfigBean>(list);
        ThreadPoolExecutorManager.getInstance().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean ready = false;
                int errorCode = -1;
                // Serializes whole download loops: a second call waits here, then finds the images
                // already cached and skips them, so no two loops write the same ".tmp" at once.
                synchronized (mDownloadLock) {
                    for (AdConfigBean adConfigBean : beans) {
                        // An image already on disk makes the result a success even if every other
                        // download fails.
                        if (isImageCached(adConfigBean)) {
                            ready = true;
                            continue;
                        }
                        String path = getImagePath(adConfigBean);
                        if (path == null) {
                            continue;
                        }
                        int code = download(adConfigBean.imageUrl, path);
                        if (code == 200) {
                            ready = true;
                        } else {
                            // Only the last failure code is kept: a 404 followed by an exception
                            // reports -1, and any success, even after failures, reports success
                            // instead.
                            errorCode = code;
                        }
                    }
                }
                // Posted after the lock is released, so a slow listener never holds up another
                // download loop.
                postResult(listener, ready, errorCode);
            }
        });
    }

    private void postResult(final InterstitialHouseAdImageListener listener, final boolean success, final int errorCode) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                // A success carries no code, even when some images failed.
                if (success) {
                    listener.onDownloadSuccess();
                } else {
                    listener.onDownloadFailed(errorCode);
                }
            }
        });
    }

    /**
     * 下载到临时文件, 完成后改名
     *
     * @return http状态码, 出错为 -1
     */
    private int download(String imageUrl, String path) {
        HttpURLConnection connection = null;
        // The temp file sits next to its final path, so the rename stays within one folder.
        File tmp = new File(path + ".tmp");
        try {
            // Creates the picture folder on first use; a failure here surfaces as an exception
            // when the file is opened.
            tmp.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            if (code != 200) {
                Log.w(TAG, "image download error by code = " + code + " " + imageUrl);
                return code;
            }
            // -1 when the server gives no length, in which case the completeness check below is
            // skipped.
            long contentLength = connection.getContentLengthLong();
            long total = 0;
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    total += len;
                }
            } finally {
                // Both streams are closed whether or not the copy finished, before the size is
                // checked.
                out.close();
                in.close();
            }
            // 连接提前断开时读到的内容不完整, 不算缓存成功
            if (contentLength > 0 && total != contentLength) {
                Log.w(TAG, "image incomplete " + total + "/" + contentLength + " " + imageUrl);
                tmp.delete();
                return -1;
            }
            // On a failed rename the ".tmp" file stays until cleanImageCache removes it.
            if (!tmp.renameTo(new File(path))) {
                return -1;
            }
            if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                Log.v(TAG, "image downloaded: " + imageUrl);
            }
            // Always 200 here, since other codes returned earlier.
            return code;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partial file after any error, so only complete renamed files count as
            // cached.
            tmp.delete();
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
