/*
 * Drives the member-message search screen against the test server from AppTest. Channel members
 * are saved into the local WKIM store, messages are appended to server state, and the activity is
 * started with channel and user extras. Tests then read rows straight from the list adapter, page
 * with synthetic pull-up drags on the refresh layout, and listen on the EventDispatcher for the
 * chat-open event. Every open() and every gesture is followed by settle() so that replies and UI
 * updates finish before anything is asserted.
 */
package com.chat.uikit.chat.search.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.ApiEndpoints;
import com.chat.uikit.R;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKChannelMember;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import chat.ChatArgs;
import events.EventDispatcher;
import testing.AppTest;

public class SearchWithMemberActivityTest extends AppTest {

    /**
     * Stores a member of group g1 (channel type 2) so the screen can resolve the sender's display
     * name locally; an empty remark means the member has none.
     */
    private void member(String uid, String name, String remark) {
        WKChannelMember member = new WKChannelMember();
        member.channelID = "g1";
        member.channelType = 2;
        member.memberUID = uid;
        member.memberName = name;
        member.memberRemark = remark;
        WKIM.getInstance().getChannelMembersManager().saveOrUpdateMember(member);
    }

    /**
     * Appends count messages from uid with seqs 101 to 100+count, alternating content type 1 for
     * odd i and 8 for even i, and text ending in i; count 25 ends at seq 125.
     */
    private void messages(String uid, int count) {
        JSONArray messages = server.state.getJSONArray("messages");
        for (int i = 1; i <= count; i++) {
            JSONObject msg = new JSONObject();
            msg.put("message_id", uid + "-" + i);
            msg.put("message_seq", 100 + i);
            msg.put("channel_id", "g1");
            msg.put("channel_type", 2);
            msg.put("from_uid", uid);
            msg.put("content_type", i % 2 == 0 ? 8 : 1);
            msg.put("content", "消息" + i);
            messages.add(msg);
        }
    }

    /**
     * Runs the activity through create, start and resume, then settles so the first page request
     * has been answered.
     */
    private SearchWithMemberActivity open(String channelId, String uid) {
        Intent intent = new Intent(app, SearchWithMemberActivity.class)
                .putExtra("channelID", channelId).putExtra("fromUID", uid);
        SearchWithMemberActivity activity = Robolectric.buildActivity(SearchWithMemberActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Builds a fresh row for the position from the adapter, because a ListView only creates child
     * views for rows on screen.
     */
    private static TextView rowField(ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /**
     * Drags upward from y 300 to y 20 within 100 ms, the gesture the refresh layout treats as
     * load-more once the list is at its end.
     */
    private static void pullUp(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 20, 0));
    }

    /**
     * Idling the main looper lets the selection scroll finish, so the refresh layout sees the list
     * at its bottom before the drag.
     */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void listsLoadsMoreAndOpensTheChat() {
        member("u7", "小明", "");
        messages("u7", 25);
        List<Object> opened = new ArrayList<>();
        EventDispatcher.getInstance().register("chat_show_chat_view", arg -> opened.add(arg));
        SearchWithMemberActivity activity = open("g1", "u7");
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.search_member_messages), ((TextView) root.getChildAt(0)).getText().toString());

        ListView list = activity.findViewById(R.id.recyclerView);
        // Only the first page of 20 is shown, newest first, so row 0 holds the 25th message.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("小明", rowField(list, 0, R.id.nameTv).getText().toString());
        assertEquals("消息25", rowField(list, 0, R.id.contentTv).getText().toString());

        View refresh = activity.findViewById(R.id.refreshLayout);
        // a page that fails is asked for again on the next pull
        ApiEndpoints.baseUrl = "http://127.0.0.1:1/v1/";
        scrollToEnd(list);
        pullUp(refresh);
        settle();
        assertEquals(20, list.getAdapter().getCount());
        ApiEndpoints.baseUrl = server.baseUrl();
        scrollToEnd(list);
        pullUp(refresh);
        settle();
        // With the server restored, the retried page brings the remaining 5, with the oldest
        // message in the last row.
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("消息1", rowField(list, 24, R.id.contentTv).getText().toString());

        // This page comes back with nothing new, which turns load-more off.
        scrollToEnd(list);
        pullUp(refresh);
        settle();
        assertEquals(25, list.getAdapter().getCount());
        // load-more is off now: a further pull asks for nothing, though the server has more
        for (int i = 0; i < 60; i++) server.state.getJSONArray("messages").add(server.state.getJSONArray("messages").getJSONObject(4 + i % 25));
        scrollToEnd(list);
        pullUp(refresh);
        settle();
        assertEquals(25, list.getAdapter().getCount());

        // Row 3 is the 22nd message (rows run 25, 24, 23, 22) with seq 122, so the chat opens at
        // order seq 122 × 1000 in the current task.
        list.getAdapter().getView(3, null, list).performClick();
        assertEquals(1, opened.size());
        ChatArgs args = (ChatArgs) opened.get(0);
        assertEquals("g1", args.channelId);
        assertEquals(2, args.channelType);
        assertEquals(122 * 1000L, args.orderSeq);
        assertFalse(args.isNewTask);
    }

    @Test
    public void nameFallsBackFromRemarkToNameAndChannelRemarkWins() {
        // r1 shows its group remark over its name, and r2, with an empty remark, falls back to its
        // member name.
        member("r1", "名字1", "群备注1");
        member("r2", "名字2", "");
        member("r3", "名字3", "群备注3");
        // A person channel keyed by r3's uid carries its own remark, which wins over r3's group
        // remark.
        WKChannel channel = new WKChannel();
        channel.channelID = "r3";
        channel.channelType = 1;
        channel.channelRemark = "好友备注3";
        WKIM.getInstance().getChannelManager().saveOrUpdateChannel(channel);
        messages("r1", 1);
        messages("r2", 1);
        messages("r3", 1);

        assertEquals("群备注1", rowField(open("g1", "r1").findViewById(R.id.recyclerView), 0, R.id.nameTv).getText().toString());
        assertEquals("名字2", rowField(open("g1", "r2").findViewById(R.id.recyclerView), 0, R.id.nameTv).getText().toString());
        assertEquals("好友备注3", rowField(open("g1", "r3").findViewById(R.id.recyclerView), 0, R.id.nameTv).getText().toString());
    }

    @Test
    public void anErrorAnswerShowsItsMessage() {
        // With a null channel id the server answers with an error, and its message is shown as the
        // toast text unchanged.
        open(null, "u7");
        assertEquals("channel_id 不能为空", ShadowToast.getTextOfLatestToast());
    }
}
