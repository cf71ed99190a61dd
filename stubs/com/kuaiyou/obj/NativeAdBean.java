/* STAND-IN for the Adview ad SDK (com.kuaiyou.obj): only the members this SDK calls; plain local behaviour. */
package com.kuaiyou.obj;

/** One Adview native ad as handed to NativeAdCallBack.onNativeAdReceived. */
public class NativeAdBean {

    private final String adId;
    private final String title;
    private final String desc;
    private final String iconUrl;
    private final String imageUrl;

    public NativeAdBean(String adId, String title, String desc, String iconUrl, String imageUrl) {
        this.adId = adId;
        this.title = title;
        this.desc = desc;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
    }

    public String getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
