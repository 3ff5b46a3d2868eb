/*
 * Checks the read-receipt screen against the test server: receipts are placed in server state
 * keyed by message id, the activity is opened with that id, and tests read the list adapter, the
 * empty and loading views, toasts and the server's request log. Paging is driven by selecting the
 * last row and settling.
 */
package com.chat.uikit.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import testing.AppTest;

public class MessageReceiptActivityTest extends AppTest {

    /**
     * The extra is left out when messageId is null, so the missing-id path can be opened too.
     */
    private MessageReceiptActivity open(String messageId) {
        Intent intent = new Intent(app, MessageReceiptActivity.class);
        if (messageId != null) intent.putExtra("message_id", messageId);
        MessageReceiptActivity activity = Robolectric.buildActivity(MessageReceiptActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void listsTheReaders() {
        server.state.getJSONObject("receipts").put("m9", JSONArray.parseArray(
                "[{\"uid\":\"a\",\"name\":\"甲\",\"readed\":1},{\"uid\":\"b\",\"name\":\"乙\",\"readed\":1},"
                        + "{\"uid\":\"c\",\"name\":\"丙\",\"readed\":1},{\"uid\":\"d\",\"name\":\"丁\",\"readed\":0}]"));
        MessageReceiptActivity activity = open("m9");
        ListView list = activity.findViewById(R.id.recyclerView);
        // Only the three entries with readed 1 are listed; the unread reader is left out. Each row
        // view is a plain TextView holding the name.
        assertEquals(3, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("乙", row.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() {
        JSONArray readers = new JSONArray();
        for (int i = 0; i < 120; i++) {
            readers.add(new JSONObject().fluentPut("uid", "u" + i).fluentPut("name", "n" + i).fluentPut("readed", 1));
        }
        server.state.getJSONObject("receipts").put("m7", readers);
        ListView list = open("m7").findViewById(R.id.recyclerView);
        // With 120 readers and pages of 50 the counts run 50, 100, 120; the short third page of 20
        // ends paging, so the fourth scroll leaves 120 rows and the request count stays at 3, as
        // Math.min(i + 1, 3) expects.
        int[] rows = {50, 100, 120, 120};
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) {
                list.setSelection(list.getCount() - 1);
                settle();
            }
            assertEquals(rows[i], list.getAdapter().getCount());
            assertEquals(Math.min(i + 1, 3), Collections.frequency(server.requests, "GET /v1/message/m7/receipt"));
        }
    }

    @Test
    public void noReadersShowsTheEmptyView() {
        server.state.getJSONObject("receipts").put("m8", new JSONArray());
        MessageReceiptActivity activity = open("m8");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void errorStatusToastsAndMissingIdCloses() {
        // For an id the server does not know, the error status brings the generic failure toast
        // and the empty view.
        MessageReceiptActivity activity = open("unknown");
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());

        ShadowToast.reset();
        // Created with no extras, the activity toasts the failure and finishes during onCreate.
        MessageReceiptActivity closed = Robolectric.buildActivity(MessageReceiptActivity.class).create().get();
        assertTrue(closed.isFinishing());
        assertEquals(closed.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }
}
