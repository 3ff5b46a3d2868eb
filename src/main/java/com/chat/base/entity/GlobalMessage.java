package com.chat.base.entity;

import app.ui2.BaseEntity;

/**
 * A message a search found; content is its text.
 */
public class GlobalMessage extends BaseEntity {
    public String message_id;
    public long message_seq;
    public String from_uid;
    public int content_type;
    public String content;
    public GlobalChannel channel;

    public long getMessage_seq() {
        return message_seq;
    }

    public GlobalChannel getChannel() {
        return channel;
    }

    public static class GlobalChannel extends BaseEntity {
        public String channel_id;
        public byte channel_type;

        public String getChannel_id() {
            return channel_id;
        }

        public byte getChannel_type() {
            return channel_type;
        }
    }
}
