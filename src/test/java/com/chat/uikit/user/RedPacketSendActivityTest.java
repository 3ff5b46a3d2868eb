/*
 * Drives RedPacketSendActivity under Robolectric against AppTest's StubApiServer. Each test opens
 * the activity for a channel, types into its inputs, clicks send and asserts the toast. It then
 * reads the packet the server kept in redPackets and the balance left in accounts("u1"). The
 * refusal test fixes the order in which the activity checks its inputs, so reordering those checks
 * breaks it.
 */
package com.chat.uikit.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import testing.AppTest;

public class RedPacketSendActivityTest extends AppTest {

    /**
     * setup() takes the activity through resume, but the wallet list arrives later over the
     * network, so settle() runs before any test reads walletContainer.
     */
    private RedPacketSendActivity open(String channelId, byte channelType) {
        Intent intent = new Intent(app, RedPacketSendActivity.class)
                .putExtra("channel_id", channelId).putExtra("channel_type", channelType);
        RedPacketSendActivity activity = Robolectric.buildActivity(RedPacketSendActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static void type(RedPacketSendActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Sends and returns the toast shown. */
    private static String send(RedPacketSendActivity activity) {
        // Reset first so that a toast from an earlier send on the same activity is not mistaken
        // for this one's.
        ShadowToast.reset();
        activity.findViewById(R.id.sendButton).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Relies on the row layout: child 0 is a group whose first TextView is the name and child 1 is
     * the balance, joined as "人民币 | 1000.00 元".
     */
    private static String walletText(RedPacketSendActivity activity, int row) {
        ViewGroup item = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.walletContainer)).getChildAt(row);
        ViewGroup left = (ViewGroup) item.getChildAt(0);
        return ((TextView) left.getChildAt(0)).getText() + " | " + ((TextView) item.getChildAt(1)).getText();
    }

    @Test
    public void sendsToTheDefaultWalletAndCloses() {
        RedPacketSendActivity activity = open("g1", (byte) 2);
        ViewGroup wallets = activity.findViewById(R.id.walletContainer);
        assertEquals(2, wallets.getChildCount());
        assertEquals("积分 · 积分钱包 | 5000 分", walletText(activity, 0));
        assertEquals("人民币 | 1000.00 元", walletText(activity, 1));
        assertEquals(activity.getString(R.string.countRangeHint, 100), ((EditText) activity.findViewById(R.id.countInput)).getHint().toString());

        type(activity, R.id.amountInput, "1.50");
        type(activity, R.id.countInput, "3");
        type(activity, R.id.blessingInput, "新年快乐");
        ((CompoundButton) activity.findViewById(R.id.packetTypeSwitch)).setChecked(true);
        assertEquals(activity.getString(R.string.sendSuccess), send(activity));

        JSONObject sent = server.redPackets.get(0);
        // Amounts go out in hundredths: "1.50" becomes 150, and the 1000.00 元 shown matches the
        // 100000 that account row 1 starts from.
        assertEquals(150, sent.getIntValue("total_amount"));
        assertEquals(3, sent.getIntValue("total_count"));
        // No row was tapped, so the CNY wallet in row 1, not row 0, is the one selected by
        // default.
        assertEquals("BALANCE", sent.getString("wallet_code"));
        assertEquals("CNY", sent.getString("asset_code"));
        assertEquals(2, sent.getIntValue("packet_type"));
        assertEquals("g1", sent.getString("channel_id"));
        assertEquals("新年快乐", sent.getString("blessing"));
        assertTrue(activity.isFinishing());
        assertEquals(100000 - 150, server.accounts("u1").getJSONObject(1).getLongValue("balance"));
    }

    @Test
    public void checksRefuseInTheirOrder() {
        // Set before open() so the activity loads the cap of 1500 with its config.
        server.state.getJSONObject("app_config").put("redpack_max_amount", 1500);
        // With no channel id the send is refused with the generic error even though an amount is
        // typed, so the channel is checked first.
        RedPacketSendActivity activity = open(null, (byte) 2);
        type(activity, R.id.amountInput, "1");
        assertEquals(activity.getString(R.string.defaultError), send(activity));

        activity = open("g1", (byte) 2);
        assertEquals(activity.getString(R.string.invalidAmount), send(activity));
        type(activity, R.id.amountInput, "0");
        assertEquals(activity.getString(R.string.invalidAmount), send(activity));
        type(activity, R.id.amountInput, "1500.01");
        assertEquals(activity.getString(R.string.amountOutOfRange), send(activity));
        // A balance of 10 hundredths is 0.10. The activity sees it only after reopening, so 0.11
        // fails the balance check and 0.02 passes it.
        server.accounts("u1").getJSONObject(1).put("balance", 10);
        activity = open("g1", (byte) 2);
        type(activity, R.id.amountInput, "0.11");
        assertEquals(activity.getString(R.string.insufficientBalance), send(activity));
        type(activity, R.id.amountInput, "0.02");
        type(activity, R.id.countInput, "0");
        // Counts 0 and 101 lie outside 1 to 100 and show the range hint as the toast.
        assertEquals(activity.getString(R.string.countRangeHint, 100), send(activity));
        type(activity, R.id.countInput, "101");
        assertEquals(activity.getString(R.string.countRangeHint, 100), send(activity));
        type(activity, R.id.countInput, "3");
        // 2 hundredths for 3 shares is refused last, after the amount, balance and count checks
        // have all passed.
        assertEquals(activity.getString(R.string.amountTooSmallForCount), send(activity));
        assertTrue(server.redPackets.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void oneToOneSendsOneShareWithTheDefaultBlessing() {
        RedPacketSendActivity activity = open("u2", (byte) 1);
        // Channel type 1 hides the group options, and the count of 5 typed below is ignored: one
        // share is sent.
        assertEquals(View.GONE, activity.findViewById(R.id.groupOptionsLayout).getVisibility());
        ((ViewGroup) activity.findViewById(R.id.walletContainer)).getChildAt(0).performClick();
        type(activity, R.id.amountInput, "20");
        type(activity, R.id.countInput, "5");
        send(activity);

        JSONObject sent = server.redPackets.get(0);
        assertEquals(1, sent.getIntValue("total_count"));
        assertEquals(1, sent.getIntValue("packet_type"));
        assertEquals("POINTS", sent.getString("wallet_code"));
        // Points go out unscaled: "20" is sent as 20, where CNY "1.50" became 150.
        assertEquals(20, sent.getIntValue("total_amount"));
        // The blessing input was left empty, so the default blessing is sent.
        assertEquals(activity.getString(R.string.defaultBlessing), sent.getString("blessing"));
    }

    @Test
    public void aServerRefusalShowsItsMsg() {
        RedPacketSendActivity activity = open("u2", (byte) 1);
        // Lowered after open(), so the activity passes its own balance check with the balance it
        // loaded, and the server's refusal message becomes the toast.
        server.accounts("u1").getJSONObject(1).put("balance", 100);
        type(activity, R.id.amountInput, "5");
        assertEquals("余额不足", send(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noRedPacketWalletShowsTheEmptyView() {
        // With allow_redpack cleared on both wallet types no wallet may send a packet, so the
        // empty view replaces the list and send asks for a wallet.
        server.state.getJSONArray("wallet_types").getJSONObject(0).getJSONObject("permission").put("allow_redpack", 0);
        server.state.getJSONArray("wallet_types").getJSONObject(1).getJSONObject("permission").put("allow_redpack", 0);
        RedPacketSendActivity activity = open("g1", (byte) 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyWalletView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.walletContainer).getVisibility());
        type(activity, R.id.amountInput, "1");
        assertEquals(activity.getString(R.string.selectWallet), send(activity));
    }
}
