/*
 * Covers the bank card list and add screens against the test server's card list for user u1. Cards
 * are seeded in server state, the activity is opened and settled, and rows are read as children of
 * the card container rather than through an adapter. Refresh is a synthetic pull-down drag,
 * deletes go through a confirm dialog, and adding runs AddBankCardActivity from the intent the
 * list starts; after the add screen finishes, the still-open list must show the new card.
 */
package com.chat.uikit.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.ApiEndpoints;
import com.chat.uikit.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testing.AppTest;

public class BankCardActivityTest extends AppTest {

    /**
     * Appends a card with id 100 plus its index, and only the first card added is default, so
     * seeding two gives ids 100 (default) and 101. Status 1 lists normally, while status 2 is
     * shown as failed.
     */
    private void addCard(String bank, String no, int status) {
        JSONArray cards = server.cards("u1");
        JSONObject card = new JSONObject();
        card.put("id", 100 + cards.size());
        card.put("bank_name", bank);
        card.put("card_no", no);
        card.put("holder_name", "张三");
        card.put("is_default", cards.isEmpty() ? 1 : 0);
        card.put("status", status);
        cards.add(card);
    }

    private BankCardActivity open() {
        BankCardActivity activity = Robolectric.buildActivity(BankCardActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Rows are direct children of this container, in server order.
     */
    private static ViewGroup rows(BankCardActivity activity) {
        return activity.findViewById(R.id.cardContainer);
    }

    private static TextView field(BankCardActivity activity, int row, int id) {
        return rows(activity).getChildAt(row).findViewById(id);
    }

    @Test
    public void listsCardsMaskedWithOneDefault() {
        addCard("招商银行", "6225880112345678", 1);
        addCard("工商银行", "6222020200001234", 1);
        BankCardActivity activity = open();

        assertEquals(2, rows(activity).getChildCount());
        // A 16-digit number is masked down to its last four digits after three starred groups.
        assertEquals("**** **** **** 5678", field(activity, 0, R.id.tv_card_no).getText().toString());
        assertEquals("**** **** **** 1234", field(activity, 1, R.id.tv_card_no).getText().toString());
        // The default card shows its badge and hides set-default; the other has no badge and, with
        // status 1, no reject reason.
        assertEquals(View.VISIBLE, field(activity, 0, R.id.tv_default_badge).getVisibility());
        assertEquals(View.GONE, field(activity, 0, R.id.tv_set_default).getVisibility());
        assertEquals(View.GONE, field(activity, 1, R.id.tv_default_badge).getVisibility());
        assertEquals(View.GONE, field(activity, 1, R.id.tv_reject_reason).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void emptyListAndFailedCardAndPullToRefresh() {
        BankCardActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());

        // A status 2 card gets a visible reject reason with the generic failure text, and its
        // 4-digit number is shown as is, unmasked.
        addCard("招商银行", "1234", 2);
        pullDown(activity);

        assertEquals(1, rows(activity).getChildCount());
        assertEquals("1234", field(activity, 0, R.id.tv_card_no).getText().toString());
        TextView reason = field(activity, 0, R.id.tv_reject_reason);
        assertEquals(View.VISIBLE, reason.getVisibility());
        assertEquals(activity.getString(R.string.failed), reason.getText().toString());

        // an error answer keeps the rows and shows the server's msg
        ApiEndpoints.baseUrl = server.baseUrl().replace("/v1/", "/");
        pullDown(activity);
        assertEquals(1, rows(activity).getChildCount());
        assertEquals("not found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Drags downward from y 20 to y 300, the refresh gesture, then settles so the reload finishes.
     */
    private void pullDown(BankCardActivity activity) {
        View refresh = activity.findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
        settle();
    }

    @Test
    public void deleteOnlyAfterConfirm() {
        addCard("招商银行", "6225880112345678", 1);
        addCard("工商银行", "6222020200001234", 1);
        BankCardActivity activity = open();

        field(activity, 1, R.id.tv_delete).performClick();
        // Cancelling the dialog sends no delete, so the server still holds both cards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(2, server.cards("u1").size());

        field(activity, 1, R.id.tv_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_bank_card_confirm), shadowOf(dialog).getMessage().toString());
        // Confirming deletes the card on the server, removes its row and shows a success toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, server.cards("u1").size());
        assertEquals(1, rows(activity).getChildCount());
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setDefaultMovesTheBadgeAndServerErrorsShowTheirMsg() {
        addCard("招商银行", "6225880112345678", 1);
        addCard("工商银行", "6222020200001234", 1);
        BankCardActivity activity = open();

        // Setting card 1 as default moves the badge without reordering the rows.
        field(activity, 1, R.id.tv_set_default).performClick();
        settle();
        assertEquals(activity.getString(R.string.set_default_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, field(activity, 0, R.id.tv_default_badge).getVisibility());
        assertEquals(View.VISIBLE, field(activity, 1, R.id.tv_default_badge).getVisibility());

        // The card is removed from the server while the screen still shows it, so deleting row 0
        // gets an error whose msg is toasted.
        server.cards("u1").remove(0);
        field(activity, 0, R.id.tv_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("银行卡不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addCardRoundTrip() {
        BankCardActivity activity = open();
        activity.findViewById(R.id.addButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The add screen is built from the exact intent the list started.
        AddBankCardActivity add = Robolectric.buildActivity(AddBankCardActivity.class, started).setup().get();

        // Saving with every field blank is refused with a toast, and the screen stays open.
        add.findViewById(R.id.saveButton).performClick();
        assertEquals(add.getString(R.string.bank_card_input_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.bankNameEt)).setText("建设银行");
        ((EditText) add.findViewById(R.id.cardNoEt)).setText("6217000011112222");
        ((EditText) add.findViewById(R.id.holderNameEt)).setText("张三");
        add.findViewById(R.id.saveButton).performClick();
        // Saving runs in the background, so the test waits for the add screen to finish before
        // settling the list's reload.
        await(add::isFinishing);
        settle();

        assertTrue(add.isFinishing());
        assertEquals(1, server.cards("u1").size());
        assertEquals(1, rows(activity).getChildCount());
        assertEquals("建设银行", field(activity, 0, R.id.tv_bank_name).getText().toString());
        // As the only card, the new one becomes the default.
        assertEquals(View.VISIBLE, field(activity, 0, R.id.tv_default_badge).getVisibility());
    }
}
