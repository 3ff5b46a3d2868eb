package com.xinbida.wukongim.entity;

/**
 * Stand-in for the IM SDK's channel: a user (type 1) or a group (type 2).
 */
public class WKChannel {
    /**
     * The SDK's WKChannel has many more fields, channelName among them.
     */
    public String channelID;
    public byte channelType;
    public String channelRemark;
    public String avatarCacheKey;
}
