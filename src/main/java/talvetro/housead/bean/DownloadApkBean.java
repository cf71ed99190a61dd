/*
 * Carries the ten string fields of an ad's download parameters as a Parcelable, so they can travel
 * in an Intent. One constructor copies them from an AdConfigBean. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order, because Parcel strings are
 * positional. CREATOR is what Android uses to rebuild instances from a Parcel.
 */
package talvetro.housead.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 下载apk的参数, 点击广告时以 Intent extra "downloadApkBean" 交给下载服务
 */
public class DownloadApkBean implements Parcelable {
    public String requestId;
    public String adId;
    public String originalityId;
    public String adUnitId;
    public String jumpUrl;
    public String productId;
    public String productName;
    public String packageName;
    public String iconUrl;
    public String downloadType;

    /**
     * 由广告内容生成
     */
    public DownloadApkBean(AdConfigBean adConfigBean) {
        // A null adConfigBean throws NullPointerException; the String references are shared with
        // the source bean.
        requestId = adConfigBean.requestId;
        adId = adConfigBean.adId;
        originalityId = adConfigBean.originalityId;
        adUnitId = adConfigBean.adUnitId;
        jumpUrl = adConfigBean.jumpUrl;
        productId = adConfigBean.productId;
        productName = adConfigBean.productName;
        packageName = adConfigBean.packageName;
        iconUrl = adConfigBean.iconUrl;
        downloadType = adConfigBean.downloadType;
    }

    /**
     * The read order must match writeToParcel exactly; a field added on only one side shifts every
     * later value into the wrong field.
     */
    protected DownloadApkBean(Parcel in) {
        requestId = in.readString();
        adId = in.readString();
        originalityId = in.readString();
        adUnitId = in.readString();
        jumpUrl = in.readString();
        productId = in.readString();
        productName = in.readString();
        packageName = in.readString();
        iconUrl = in.readString();
        downloadType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(adId);
        dest.writeString(originalityId);
        dest.writeString(adUnitId);
        dest.writeString(jumpUrl);
        dest.writeString(productId);
        dest.writeString(productName);
        dest.writeString(packageName);
        dest.writeString(iconUrl);
        dest.writeString(downloadType);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flag is reported.
        return 0;
    }

    public static final Creator<DownloadApkBean> CREATOR = new Creator<DownloadApkBean>() {
        @Override
        public DownloadApkBean createFromParcel(Parcel in) {
            return new DownloadApkBean(in);
        }

        @Override
        public DownloadApkBean[] newArray(int size) {
            return new DownloadApkBean[size];
        }
    };
}
