/*
 * Mutable bean of five strings sent as one request. Each accessor stores or returns its field
 * unchanged, and every field stays null until set, so the sender must fill each one it needs
 * before the bean is serialized.
 */
package com.duanqu.qupai.bean;

/**
 * What AuthService sends to the auth server.
 */
public class QupaiAuthTask {
    /**
     * Property names follow the getter names, so getAppkey yields appkey in lower case.
     */
    private String appkey;
    private String appsecret;
    private String packageName;
    private String signature;
    private String quid;

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getAppsecret() {
        return appsecret;
    }

    public void setAppsecret(String appsecret) {
        this.appsecret = appsecret;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getQuid() {
        return quid;
    }

    public void setQuid(String quid) {
        this.quid = quid;
    }
}
