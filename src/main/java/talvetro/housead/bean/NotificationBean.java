/*
 * Holds the product and ad fields shown in a download notification.
 */
package talvetro.housead.bean;

/**
 * 下载通知栏内容
 */
public class NotificationBean {
    public String productId;
    public String adId;
    public String iconUrl;
    public String productName;
    public String packagePath;
}
