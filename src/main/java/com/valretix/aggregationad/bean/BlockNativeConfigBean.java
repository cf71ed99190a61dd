package com.valretix.aggregationad.bean;

import java.util.ArrayList;

/**
 * Same as BlockConfigBean, except that configs holds native platform entries.
 */
public class BlockNativeConfigBean {
    public String blockIdName;// 广告块id对应的唯一键值，如"video_ad"或"prepare_video_ad"
    public String blockId;// provider后台广告块id
    public String rate;
    public String showLimit;// 单个广告位每天最大允许的加载次数
    public ArrayList<ThirdPartyNativeBean> configs;// 第三方平台信息
}
