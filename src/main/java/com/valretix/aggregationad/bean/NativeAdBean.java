package com.valretix.aggregationad.bean;

/**
 * One native ad as handed to the app. iconUrl and imageUrl hold the remote URLs until the pictures
 * are downloaded, then the local file paths.
 */
public class NativeAdBean implements Cloneable {
	public String ourBlockId;
	public String platformName;
	public String title;
	public String desc;
	public String iconUrl;
	public String imageUrl;
	public String clickUrl;
	public String adId;

	@Override
	public NativeAdBean clone() throws CloneNotSupportedException {
		return (NativeAdBean) super.clone();
	}
}
