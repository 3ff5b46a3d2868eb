package com.xinbida.wukongim.manager;

import com.xinbida.wukongim.entity.WKChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the IM SDK's local channels, kept in memory.
 */
public class ChannelManager {
    private final Map<String, WKChannel> channels = new ConcurrentHashMap<>();

    public WKChannel getChannel(String channelId, byte channelType) {
        return channels.get(channelType + ":" + channelId);
    }

    /** Stores a channel, as the IM server's sync does. */
    public void saveOrUpdateChannel(WKChannel channel) {
        // Only stores the channel; the SDK's version also notifies its channel refresh listeners.
        channels.put(channel.channelType + ":" + channel.channelID, channel);
    }
}
