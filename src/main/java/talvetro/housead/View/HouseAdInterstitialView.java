/*
 * Shows one cached ad image as a full-screen overlay on an activity, with a Close button in the
 * top corner. The constructor calls show at once: it decodes the cached file, adds the overlay to
 * the activity's content view and reports onAdDisplay, or reports onAdFailed with
 * ERROR_SHOW_FAILED and adds nothing. Tapping the image reports onAdClick and, when the ad has a
 * jumpUrl, starts an apk download through ServiceLauncher; Close removes the overlay and reports
 * onAdDismiss once.
 */
package talvetro.housead.View;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import talvetro.housead.ImageCache.ImageCacheManager;
import talvetro.housead.bean.AdConfigBean;
import talvetro.housead.bean.DownloadApkBean;
import talvetro.housead.listener.InterstitialHouseAdShowListener;
import talvetro.housead.service.ServiceLauncher;

/**
 * 插屏广告view: 构造时把缓存的广告图片全屏盖在activity上, 右上角为关闭按钮;
 * 点击图片开始下载apk。在UI线程构造。
 */
public class HouseAdInterstitialView {

    private static final String TAG = "InterstitialHouseAd_HouseAdInterstitialView";

    /** 广告图片无法展示 */
    public static final int ERROR_SHOW_FAILED = 107;

    private final Activity mActivity;
    private final AdConfigBean mAdConfigBean;
    private final InterstitialHouseAdShowListener mListener;
    /**
     * Null when showing failed or after dismiss; dismiss uses it as its once-only guard.
     */
    private FrameLayout mRootView;

    /**
     * Listener callbacks from show can fire before the constructor returns, so the listener must
     * not rely on holding this object yet.
     */
    public HouseAdInterstitialView(Activity activity, AdConfigBean adConfigBean, InterstitialHouseAdShowListener listener) {
        mActivity = activity;
        mAdConfigBean = adConfigBean;
        mListener = listener;
        show();
    }

    private void show() {
        String imagePath = ImageCacheManager.getInstance().getImagePath(mAdConfigBean);
        // decodeFile gives null for a missing or undecodable file, which is reported as a show
        // failure like an uncached ad.
        Bitmap bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        // Null when the activity has no content view to attach to.
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        if (bitmap == null || content == null) {
            Log.w(TAG, "ad image can't be shown: " + imagePath);
            if (mListener != null) {
                mListener.onAdFailed(mAdConfigBean, ERROR_SHOW_FAILED);
            }
            return;
        }

        mRootView = new FrameLayout(mActivity);
        // Alpha 204 of 255 dims the screen to about 80% black around the image.
        mRootView.setBackgroundColor(Color.argb(204, 0, 0, 0));
        // 遮挡下层界面的点击
        mRootView.setClickable(true);

        ImageView imageView = new ImageView(mActivity);
        imageView.setImageBitmap(bitmap);
        // FIT_CENTER keeps the image's aspect ratio; the view still fills the overlay, so taps on
        // the dimmed bands beside the image also count as ad clicks.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setContentDescription("ad");
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageClick();
            }
        });
        mRootView.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView closeView = new TextView(mActivity);
        closeView.setText("Close");
        closeView.setContentDescription("Close");
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        closeView.setBackgroundColor(Color.argb(153, 0, 0, 0));
        int padding = dp(10);
        // Vertical padding is half the horizontal: at density 2.0, 20 px at the sides and 10 px
        // above and below.
        closeView.setPadding(padding, padding / 2, padding, padding / 2);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        closeParams.setMargins(0, dp(16), dp(16), 0);
        // Added after the image, so it is drawn on top and receives taps in its area before the
        // image does.
        mRootView.addView(closeView, closeParams);

        // Added last, so the overlay sits above the activity's existing views.
        content.addView(mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (mListener != null) {
            mListener.onAdDisplay(mAdConfigBean);
        }
    }

    /**
     * 点击广告: 回调点击, 交给下载服务下载apk
     */
    private void onImageClick() {
        if (mListener != null) {
            mListener.onAdClick(mAdConfigBean);
        }
        // The click is always reported; the download only starts when jumpUrl is not empty.
        if (!TextUtils.isEmpty(mAdConfigBean.jumpUrl)) {
            ServiceLauncher.getInstance().startDownload(mActivity, new DownloadApkBean(mAdConfigBean));
        }
    }

    /**
     * 关闭广告 (只回调一次)
     */
    private void dismiss() {
        // Makes repeated Close taps, or a dismiss after a failed show, do nothing.
        if (mRootView == null) {
            return;
        }
        // Checked because the overlay may already have been removed from its parent.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        mRootView = null;
        if (mListener != null) {
            mListener.onAdDismiss(mAdConfigBean);
        }
    }

    private int dp(int value) {
        // The cast truncates: 16 dp at density 1.33 is 21.28 px, giving 21.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mActivity.getResources().getDisplayMetrics());
    }
}
