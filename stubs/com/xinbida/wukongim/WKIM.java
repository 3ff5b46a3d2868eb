package com.xinbida.wukongim;

import com.xinbida.wukongim.manager.ChannelManager;
import com.xinbida.wukongim.manager.ChannelMembersManager;
import com.xinbida.wukongim.manager.MsgManager;

/**
 * Stand-in for the IM SDK's entry point (the SDK and its IM server are not available here). Its
 * local data lives in memory and is filled the way the IM server's sync would fill it.
 */
public class WKIM {
    /**
     * Usable at once; the SDK's WKIM needs init with uid and token first.
     */
    private static final WKIM INSTANCE = new WKIM();

    private final ChannelManager channelManager = new ChannelManager();
    private final ChannelMembersManager channelMembersManager = new ChannelMembersManager();
    private final MsgManager msgManager = new MsgManager();

    public static WKIM getInstance() {
        return INSTANCE;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public ChannelMembersManager getChannelMembersManager() {
        return channelMembersManager;
    }

    public MsgManager getMsgManager() {
        return msgManager;
    }

    private WKIM() {
    }
}
