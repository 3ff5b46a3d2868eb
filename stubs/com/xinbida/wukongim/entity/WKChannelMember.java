package com.xinbida.wukongim.entity;

/**
 * Stand-in for the IM SDK's channel member.
 */
public class WKChannelMember {
    /**
     * The SDK's member class has more fields, such as role.
     */
    public String channelID;
    public byte channelType;
    public String memberUID;
    public String memberName;
    public String memberRemark;
}
