package talvetro.housead.bean;

/**
 * 广告位配置 (每个appkey一条, 存于数据库)
 */
public class BlockConfigBean {
    public String appkey;
    public String blockId;
    /** 配置有效期(毫秒) */
    public String lifeCycle;
    /** 配置获取时间 */
    public String timeStamp;
}
