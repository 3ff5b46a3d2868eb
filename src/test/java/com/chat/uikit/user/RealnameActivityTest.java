/*
 * Tests the real-name verification screen: its status text, the form with name, ID number, address
 * and two ID photos, the validation order, uploading both photos before the record is submitted,
 * and an article that can replace the form. Photos are supplied by answering the ACTION_PICK
 * request the screen starts, and submissions are checked through the test server's realname
 * records and stored files. One test swaps in a MockWebServer to make the upload fail, and another
 * changes the app config and refreshes it before opening the screen.
 */
package com.chat.uikit.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.common.AppVersionChecker;
import com.chat.base.config.ApiEndpoints;
import com.chat.uikit.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import testing.AppTest;
import util.IdCardValidator;

/**
 * Native graphics make Bitmap.compress write real JPEG data, so the picked photos are real images.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealnameActivityTest extends AppTest {
    /**
     * An ID number that passes IdCardValidator, used wherever a valid number is needed.
     */
    private static final String VALID_ID = "11010519491231002X";

    private RealnameActivity open() {
        RealnameActivity activity = Robolectric.buildActivity(RealnameActivity.class).setup().get();
        settle();
        return activity;
    }

    private static String status(RealnameActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusTv)).getText().toString();
    }

    private static void fill(RealnameActivity activity, String name, String id) {
        ((EditText) activity.findViewById(R.id.realNameEt)).setText(name);
        ((EditText) activity.findViewById(R.id.idCardEt)).setText(id);
    }

    /**
     * Writes a 40×30 JPEG into the cache directory, taps the given photo box, checks that the
     * screen asked for ACTION_PICK and answers that request with the file's URI.
     */
    private void pick(RealnameActivity activity, int box, String name) throws Exception {
        File image = new File(app.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        activity.findViewById(box).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /**
     * Toasts are reset first, so the returned text belongs to this submit, or is null if none was
     * shown.
     */
    private static String submit(RealnameActivity activity) {
        ShadowToast.reset();
        activity.findViewById(R.id.submitBtn).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void submitsBothPhotosAndEndsOnReviewing() throws Exception {
        RealnameActivity activity = open();
        // With no record on the server the status reads not-submitted and the form is shown.
        assertEquals(activity.getString(R.string.realname_not_submitted), status(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.formLayout).getVisibility());

        // The spaces around the name check that it is trimmed before it is sent.
        fill(activity, " 张三 ", VALID_ID);
        pick(activity, R.id.pickFrontLayout, "front.jpg");
        pick(activity, R.id.pickBackLayout, "back.jpg");
        assertEquals(View.GONE, activity.findViewById(R.id.frontHintView).getVisibility());
        submit(activity);
        // Upload and submit run in the background, so the test waits until the record exists and
        // the status has switched to reviewing.
        await(() -> server.realnames.containsKey("u1") && status(activity).startsWith(activity.getString(R.string.realname_reviewing)));

        JSONObject record = server.realnames.get("u1");
        assertEquals("张三", record.getString("real_name"));
        assertEquals(VALID_ID, record.getString("id_card"));
        // The record carries country code 0086 even though the test never entered one.
        assertEquals("0086", record.getString("country_code"));
        String front = record.getString("id_card_front");
        String back = record.getString("id_card_back");
        // Both photos share one numeric prefix under /realname/u1/ and differ only by _front and
        // _back, and both paths must exist among the server's stored files.
        assertTrue(front, front.matches("/realname/u1/\\d+_front\\.jpg"));
        assertEquals(front.replace("_front", "_back"), back);
        assertNotNull(server.files.get(front));
        assertNotNull(server.files.get(back));
        assertEquals(View.GONE, activity.findViewById(R.id.formLayout).getVisibility());
        // The progress dialog is dismissed once the submit completes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void validationRefusesInOrder() throws Exception {
        RealnameActivity activity = open();
        assertEquals(activity.getString(R.string.realname_input_empty), submit(activity));
        fill(activity, "张三", "110101198001010003");
        assertEquals(activity.getString(R.string.realname_id_card_invalid), submit(activity));
        fill(activity, "张三", VALID_ID);
        pick(activity, R.id.pickFrontLayout, "front.jpg");
        assertEquals(activity.getString(R.string.realname_image_empty), submit(activity));
        assertTrue(server.realnames.isEmpty());
    }

    @Test
    public void verifiedMasksTheIdAndRejectedRefillsTheForm() {
        JSONObject record = JSONObject.parseObject("{\"status\":1,\"real_name\":\"张三\",\"id_card\":\"" + VALID_ID + "\"}");
        server.realnames.put("u1", record);
        RealnameActivity verified = open();
        // A verified record shows the name and the ID with only its first four and last four of 18
        // characters kept and 10 stars between, and the form stays hidden.
        assertEquals(verified.getString(R.string.realname_verified) + "\n张三\n1101**********002X", status(verified));
        assertEquals(View.GONE, verified.findViewById(R.id.formLayout).getVisibility());

        // Changing the stored record turns it into a rejection for the next open.
        record.put("status", 2);
        record.put("audit_remark", "照片模糊");
        record.put("address", "北京");
        RealnameActivity rejected = open();
        assertTrue(status(rejected), status(rejected).startsWith(rejected.getString(R.string.realname_rejected) + "\n拒绝原因：照片模糊"));
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.formLayout).getVisibility());
        assertEquals(VALID_ID, ((EditText) rejected.findViewById(R.id.idCardEt)).getText().toString());
        assertEquals("北京", ((EditText) rejected.findViewById(R.id.addressEt)).getText().toString());
        // The photos are not restored, so the front hint shows again and both must be picked anew.
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.frontHintView).getVisibility());
    }

    @Test
    public void anUploadFailureDismissesThePopup() throws Exception {
        MockWebServer mock = new MockWebServer();
        // The realname query gets status -1, and the upload answer points at a /store path on this
        // server that falls through to a 400, so the photo upload fails.
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/v1/user/realname")) return new MockResponse().setBody("{\"status\":-1}");
                if (path.startsWith("/v1/file/upload?")) {
                    return new MockResponse().setBody("{\"url\":\"" + mock.url("/store?path=x") + "\"}");
                }
                return new MockResponse().setResponseCode(400);
            }
        });
        mock.start();
        ApiEndpoints.baseUrl = mock.url("/v1/").toString();
        RealnameActivity activity = open();
        fill(activity, "张三", VALID_ID);
        pick(activity, R.id.pickFrontLayout, "front.jpg");
        pick(activity, R.id.pickBackLayout, "back.jpg");
        activity.findViewById(R.id.submitBtn).performClick();
        // The progress dialog is up right after the click, before the background upload returns.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> activity.getString(R.string.image_upload_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The failure toast arrives with the progress dialog already dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        mock.shutdown();
    }

    @Test
    public void theRedirectArticleReplacesTheFormAndFallsBackOnFailure() {
        server.state.getJSONObject("app_config").put("customer_realname_redirect_article_id", "1");
        // The config is fetched again and settled before opening, so the screen sees the new
        // article id.
        AppVersionChecker.getInstance().requestAppConfig((type, id, config) -> { });
        settle();
        RealnameActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.articleLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentLayout).getVisibility());
        String html = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("请联系客服完成实名认证"));

        // An article id the server cannot supply makes the screen fall back to the normal content
        // and form.
        server.state.getJSONObject("app_config").put("customer_realname_redirect_article_id", "99");
        AppVersionChecker.getInstance().requestAppConfig((type, id, config) -> { });
        settle();
        RealnameActivity fallback = open();
        assertEquals(View.GONE, fallback.findViewById(R.id.articleLayout).getVisibility());
        assertEquals(View.VISIBLE, fallback.findViewById(R.id.contentLayout).getVisibility());
        assertEquals(View.VISIBLE, fallback.findViewById(R.id.formLayout).getVisibility());
    }

    @Test
    public void idCardCheckCharacter() {
        // A wrong length in either direction fails, and so does a wrong final check character.
        assertTrue(IdCardValidator.isValid("110101198001010002"));
        assertTrue(IdCardValidator.isValid(VALID_ID));
        assertFalse(IdCardValidator.isValid("110101198001010003"));
        assertFalse(IdCardValidator.isValid("11010119800101000"));
        assertFalse(IdCardValidator.isValid("1101011980010100021"));
    }
}
