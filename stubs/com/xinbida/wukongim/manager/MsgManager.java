package com.xinbida.wukongim.manager;

/**
 * Stand-in for the IM SDK's message store.
 */
public class MsgManager {
    /**
     * Local order seqs leave room for local messages between two server seqs: 1000 a server seq.
     */
    public long getMessageOrderSeq(long messageSeq, String channelId, byte channelType) {
        // The channel arguments are ignored here; for a seq of 0 the SDK instead returns the
        // channel's highest local order seq plus one.
        return messageSeq * 1000L;
    }
}
