package com.xinbida.wukongim.manager;

import com.xinbida.wukongim.entity.WKChannelMember;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the IM SDK's local channel members, kept in memory.
 */
public class ChannelMembersManager {
    private final Map<String, WKChannelMember> members = new ConcurrentHashMap<>();

    public WKChannelMember getMember(String channelId, byte channelType, String uid) {
        return members.get(channelType + ":" + channelId + ":" + uid);
    }

    /** Stores a member, as the IM server's sync does. */
    public void saveOrUpdateMember(WKChannelMember member) {
        members.put(member.channelType + ":" + member.channelID + ":" + member.memberUID, member);
    }
}
