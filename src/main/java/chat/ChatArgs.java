package chat;

import android.app.Activity;

/**
 * What the chat screen is opened with: the channel and the message order seq to show.
 */
public class ChatArgs {
    public final Activity activity;
    public final String channelId;
    public final byte channelType;
    public final long orderSeq;
    public final boolean isNewTask;

    public ChatArgs(Activity activity, String channelId, byte channelType, long orderSeq, boolean isNewTask) {
        this.activity = activity;
        this.channelId = channelId;
        this.channelType = channelType;
        this.orderSeq = orderSeq;
        this.isNewTask = isNewTask;
    }
}
