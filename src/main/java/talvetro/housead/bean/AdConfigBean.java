package talvetro.housead.bean;

/**
 * 一条自有插屏广告 (配置请求 data 数组中的一项, 字段均为字符串)
 */
public class AdConfigBean {
    /** 请求id */
    public String requestId;
    /** 广告id */
    public String adId;
    /** 创意id */
    public String originalityId;
    /** 广告单元id */
    public String adUnitId;
    /** 插屏图片地址 */
    public String imageUrl;
    /** 点击跳转地址 (apk下载地址) */
    public String jumpUrl;
    /** 产品id */
    public String productId;
    /** 产品名称 */
    public String productName;
    /** 应用包名 */
    public String packageName;
    /** 应用图标地址 */
    public String iconUrl;
    /** 下载类型 "1": 通知栏显示下载进度 */
    public String downloadType;
}
