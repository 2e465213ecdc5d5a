package com.syvonix.lib.applet.rest.model;

import java.util.UUID;

/**
 * A signed request to the store: the signature covers the fields, a timestamp and a uuid.
 */
public abstract class BaseReq {
    /**
     * The timestamp and uuid are fixed when the request is made, so generateSign must run after
     * any setUuid call.
     */
    private long timestamp = System.currentTimeMillis();
    private String uuid = UUID.randomUUID().toString();
    private String sign;

    public abstract void generateSign(String sdkSecret, String encryptionType);

    public long getTimestamp() { return timestamp; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getSign() { return sign; }
    public void setSign(String sign) { this.sign = sign; }
}
