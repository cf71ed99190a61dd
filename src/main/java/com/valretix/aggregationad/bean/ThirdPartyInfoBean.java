/*
 * String-only holder for one platform entry in a BlockConfigBean. It also keeps a list of extra
 * strings and a link to the BasePlatform object for this entry.
 */
package com.valretix.aggregationad.bean;

import com.valretix.aggregationad.platform.BasePlatform;

import java.util.ArrayList;

public class ThirdPartyInfoBean {
    public String thirdPartyName;// 第三方渠道名称
    public String thirdPartyAppkey;// 第三方渠道appkey
    public String thirdPartyAppsecret;// 第三方渠道appsecret
    public String thirdPartyBlockId;// 第三方广告块id,特定广告的唯一id值
    public String rate;// 广告块渠道加载权重
    public String ourBlockId;// provider后台广告块id
    public ArrayList<String> extraInfos;

    /** 对应的广告平台对象 */
    public BasePlatform basePlatform;
}
