package com.valretix.aggregationad.bean;

/**
 * One statistics event: which block, which event, which network and SDK version, which aggregation
 * type (0 video, 1 interstitial, 3 splash, 4 native).
 */
public class ReportInfoBean {
	public String blockId;
	public String eventType;
	public String thirdPartySdkVersion;
	public String platform;
	public String aggrType;
}
