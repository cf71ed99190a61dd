package com.valretix.aggregationad.bean;

/**
 * All values are strings. year and month are held but nothing here reads them.
 */
public class ShowLimitBean {
	public String day;// 展示次数的设置
	public String year;// 预留年份
	public String month;// 预留月份
	public String blockId;// 广告块Id
	public String impression;// 该广告块已经展示的次数
}
