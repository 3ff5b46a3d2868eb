/*
 * Collects a user's real name, ID card number, optional country and address, and front and back ID
 * card photos, then posts them as JSON to the user/realname endpoint; a GET on the same endpoint
 * drives which view is shown. A submit runs strictly in stages: validate the inputs, resolve
 * readable files, compress front then back, fetch two upload URLs, upload both, and post only
 * after both uploads report paths. Shared arrays, atomic counters and a shared failed flag join
 * the paired callbacks, so each stage starts once. When redirect is enabled with a positive
 * article id, the status result may replace the form with an HTML article in a WebView.
 * pendingReload turns a failed article load into one status re-fetch that ends on the upload
 * panel.
 */
package com.chat.uikit.user;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.common.AppVersionChecker;
import com.chat.base.config.ApiEndpoints;
import com.chat.base.config.AppConfig;
import com.chat.base.glide.ImageCompressor;
import com.chat.base.net.OkHttpUtils;
import com.chat.uikit.R;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import upload.UploadFileResult;
import upload.UploadModel;

import app.ui2.CollectionUtils;
import app.ui2.FileUtils;
import util.IdCardValidator;
import util.IdGenerator;

import theme.ThemeColors;

import clicks.ViewClicks;

import databinding.ActivityRealnameBinding;

public class RealnameActivity extends WKBaseActivity<ActivityRealnameBinding> {

    /**
     * Request codes handed to the picker and matched in onActivityResult to decide which side,
     * front or back, the picked image fills.
     */
    private static final int REQUEST_FRONT = 41;
    private static final int REQUEST_BACK = 42;

    /**
     * Set from a successful pick and cleared when the status reports a rejection;
     * validateAndSubmit refuses to continue unless both paths are non-empty.
     */
    private String frontImagePath;   // 选图得到的本地路径
    private String backImagePath;
    private Uri frontImageUri;       // 原始 URI，上传前兜底
    private Uri backImageUri;
    /**
     * Read from config only when redirect is enabled; zero or less means no article, and
     * loadRedirectArticle then falls back to the upload panel.
     */
    private long redirectArticleId = 0;
    /**
     * Set only after an article load fails, so the next applyStatusResult shows the upload panel
     * instead of requesting the article again; without it a failing article would re-fetch status
     * in an endless cycle.
     */
    private boolean pendingReload = false;

    @Override
    protected ActivityRealnameBinding getViewBinding() {
        return ActivityRealnameBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView tvTitle) {
        tvTitle.setText(R.string.realname_title);
    }

    @Override
    protected void initPresenter() {
    }

    @Override
    protected void initListener() {
        // Each clickable view routes to a small handler; the two pick handlers differ only in the
        // request code they pass.
        ViewClicks.click(wkVBinding.submitBtn, this::onSubmitClick);
        ViewClicks.click(wkVBinding.pickFrontLayout, this::onPickFrontClick);
        ViewClicks.click(wkVBinding.pickBackLayout, this::onPickBackClick);
    }

    private void onSubmitClick(View v) {
        validateAndSubmit();
    }

    private void onPickFrontClick(View v) {
        pickImage(REQUEST_FRONT);
    }

    private void onPickBackClick(View v) {
        pickImage(REQUEST_BACK);
    }

    @Override
    protected void initView() {

        // The background is mutated before tinting so the tint applies to this button's own
        // drawable copy rather than a state shared with other views.
        if (wkVBinding.submitBtn.getBackground() != null) {
            wkVBinding.submitBtn.getBackground().mutate().setTint(ThemeColors.primary);
        }
        // The WebView is configured only when an article can actually be shown, which requires
        // redirect enabled and a positive article id.
        if (AppConfig.isRedirectEnabled()) {
            redirectArticleId = getRedirectArticleId();
            if (redirectArticleId > 0 && wkVBinding.webView != null) {
                setupWebView(wkVBinding.webView);
            }
        }

        // Status is fetched on every open; the result decides the visible form and status text,
        // and through applyStatusResult whether the article or the upload panel appears.
        fetchRealnameStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a data URI, leaves both sides unchanged.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // The context-based lookup is tried first and the URI-only variant second; if both yield
        // nothing the pick is rejected with a toast and no field changes.
        String path = FileUtils.getInstance().getPath(this, uri);
        if (TextUtils.isEmpty(path)) {
            path = FileUtils.getInstance().getPathFromUri(uri);
        }
        if (TextUtils.isEmpty(path)) {
            showToast(getString(R.string.image_upload_failed));
            return;
        }
        // Path, URI, preview and hint of one side change together; a request code other than the
        // two known ones is ignored.
        if (requestCode == REQUEST_FRONT) {
            frontImagePath = path;
            frontImageUri = uri;
            wkVBinding.frontIv.setImageURI(uri);
            if (wkVBinding.frontHintView != null) wkVBinding.frontHintView.setVisibility(View.GONE);
        } else if (requestCode == REQUEST_BACK) {
            backImagePath = path;
            backImageUri = uri;
            wkVBinding.backIv.setImageURI(uri);
            if (wkVBinding.backHintView != null) wkVBinding.backHintView.setVisibility(View.GONE);
        }
    }

    /**
     * 提交前校验选中图片文件是否可用；若原始 path 已失效，
     * 用 URI 兜底把字节复制到 cacheDir，再返回可安全读取的本地路径。失败返回 null。
     */
    private String resolveImagePath(Uri uri, String path) {
        // A stored path is used as is only if it names a readable regular file with non-zero
        // length; for example, a zero-byte file falls through to the URI copy.
        if (!TextUtils.isEmpty(path)) {
            java.io.File src = new java.io.File(path);
            if (src.isFile() && src.canRead() && src.length() > 0) {
                return path;
            }
        }
        // Only reached when the path is unusable; a null URI or a failed copy makes the method
        // return null, and the caller aborts the submit.
        if (uri != null) {
            String recovered = copyUriToCache(uri);
            if (!TextUtils.isEmpty(recovered)) {
                return recovered;
            }
        }
        return null;
    }

    private String copyUriToCache(Uri uri) {
        try {
            // The cache file name embeds the current System.nanoTime value, and its absolute path
            // is returned after the try-with-resources block has closed both streams.
            java.io.File out = new java.io.File(getCacheDir(), "realname_pick_" + System.nanoTime() + ".jpg");
            try (java.io.InputStream in = getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
                // openInputStream can return null for a URI it cannot open; that case returns null
                // like any exception does.
                if (in == null) return null;
                // Bytes are copied in 8 KB chunks until read reports end of stream with -1.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    private void pickImage(int requestCode) {
        // The picker result comes back to onActivityResult carrying the same request code.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, requestCode);
    }

    private void validateAndSubmit() {
        // Checks run in a fixed order: both trimmed fields non-empty, ID number accepted by
        // IdCardValidator, both sides picked, then both files resolvable; the first failure shows
        // its own toast and returns before the loading popup appears.
        String realName = wkVBinding.realNameEt.getText() != null ? wkVBinding.realNameEt.getText().toString().trim() : "";
        String idCard = wkVBinding.idCardEt.getText() != null ? wkVBinding.idCardEt.getText().toString().trim() : "";

        if (TextUtils.isEmpty(realName) || TextUtils.isEmpty(idCard)) {
            showToast(getString(R.string.realname_input_empty));
            return;
        }
        if (!IdCardValidator.isValid(idCard)) {
            showToast(getString(R.string.realname_id_card_invalid));
            return;
        }
        if (TextUtils.isEmpty(frontImagePath) || TextUtils.isEmpty(backImagePath)) {
            showToast(getString(R.string.realname_image_empty));
            return;
        }

        String resolvedFront = resolveImagePath(frontImageUri, frontImagePath);
        String resolvedBack = resolveImagePath(backImageUri, backImagePath);
        if (TextUtils.isEmpty(resolvedFront) || TextUtils.isEmpty(resolvedBack)) {
            showToast(getString(R.string.image_upload_failed));
            return;
        }

        // The popup appears only after every check passes; later failure paths (missing upload
        // URL, upload failure, submit response or network error) each dismiss it.
        loadingPopup.show();
        // 生成上传用 key：/realname/{uid}/{id}_front.jpg 与 /realname/{uid}/{id}_back.jpg
        String uid = AppConfig.getInstance().getUid();
        // One id serves both keys, so the front and back images of a submission share the same
        // prefix under the user's folder.
        long id = IdGenerator.getInstance().nextId();
        String frontKey = "/realname/" + uid + "/" + id + "_front.jpg";
        String backKey = "/realname/" + uid + "/" + id + "_back.jpg";

        // 依次压缩正反面图片（压缩失败则用原图），再获取上传地址、上传并提交实名信息
        ImageCompressor.getInstance().compress(this, resolvedFront, frontFiles -> {
            String useFront = resolvedFront;
            // Only the first file of the compressor's result replaces the resolved path.
            if (CollectionUtils.isNotEmpty(frontFiles)) {
                useFront = frontFiles.get(0).getAbsolutePath();
            }
            final String finalFront = useFront;
            // Back compression starts inside the front callback, so the two run one after the
            // other and both final paths exist before continuing.
            ImageCompressor.getInstance().compress(this, resolvedBack, backFiles -> {
                String useBack = resolvedBack;
                if (CollectionUtils.isNotEmpty(backFiles)) {
                    useBack = backFiles.get(0).getAbsolutePath();
                }
                final String finalBack = useBack;
                // Continues on the UI thread, carrying the keys that were built before compression
                // began.
                runOnUiThread(() -> onImagesCompressed(realName, idCard, finalFront, finalBack, frontKey, backKey));
            });
        });
    }

    private void onImagesCompressed(String realName, String idCard,
                                    String frontPath, String backPath, String frontKey, String backKey) {
        fetchUploadUrls(realName, idCard, frontPath, backPath, frontKey, backKey);
    }

    /**
     * 分别为正反面图片获取上传地址，两个地址都返回后开始上传。
     */
    private void fetchUploadUrls(String realName, String idCard,
                                 String frontPath, String backPath, String frontKey, String backKey) {
        // Slot 0 takes the front URL and slot 1 the back. The counter reaches 2 only after both
        // callbacks have written, whichever returns first, so onUrlsReady runs once, and the
        // atomic increment keeps this true if the callbacks arrive on different threads.
        String[] uploadUrls = new String[2];
        AtomicInteger count = new AtomicInteger(0);
        // URLs are not checked here; uploadIdCards rejects an empty slot.
        Runnable onUrlsReady = () -> uploadIdCards(uploadUrls, realName, idCard, frontPath, backPath);
        UploadModel.getInstance().fetchUploadUrl(frontKey, (url, ignored) -> {
            uploadUrls[0] = url;
            if (count.incrementAndGet() == 2) {
                onUrlsReady.run();
            }
        });
        UploadModel.getInstance().fetchUploadUrl(backKey, (url, ignored) -> {
            uploadUrls[1] = url;
            if (count.incrementAndGet() == 2) {
                onUrlsReady.run();
            }
        });
    }

    /**
     * 把身份证正反面图片上传到已获取的上传地址，两张都成功后提交实名信息。
     */
    private void uploadIdCards(String[] remoteUrls, String realName, String idCard,
                               String frontPath, String backPath) {
        // An empty upload URL for either side aborts the whole submission before anything is
        // uploaded.
        if (TextUtils.isEmpty(remoteUrls[0]) || TextUtils.isEmpty(remoteUrls[1])) {
            loadingPopup.dismiss();
            showToast(getString(R.string.image_upload_failed));
            return;
        }

        // Holds the paths returned by the upload callbacks, with slot 0 for the front and slot 1
        // for the back, separate from the target URLs passed in.
        final String[] urls = new String[2];
        final AtomicInteger finished = new AtomicInteger(0);
        final AtomicBoolean failed = new AtomicBoolean(false);
        // Each successful upload runs onDone. It does nothing once failed is set, and it submits
        // only on the second completion, so submitRealname runs at most once and only when both
        // sides succeeded.
        Runnable onDone = () -> {
            if (failed.get()) return;
            if (finished.incrementAndGet() == 2) {
                submitRealname(realName, idCard, normalizeUrl(urls[0]), normalizeUrl(urls[1]));
            }
        };

        // Both uploads start together; each callback owns one slot of urls and shares onDone and
        // failed with the other.
        UploadModel.getInstance().uploadFileDefault(remoteUrls[0], frontPath, new FrontUploadCallBack(urls, onDone, failed));
        UploadModel.getInstance().uploadFileDefault(remoteUrls[1], backPath, new BackUploadCallBack(urls, onDone, failed));
    }

    private static String normalizeUrl(String url) {
        // Null or empty becomes ""; any other value is returned unchanged.
        if (TextUtils.isEmpty(url)) return "";
        return url;
    }

    private void submitRealname(String realName, String idCard, String frontUrl, String backUrl) {
        JSONObject body = new JSONObject();
        body.put("real_name", realName);
        body.put("id_card", idCard);
        body.put("id_card_front", frontUrl);
        body.put("id_card_back", backUrl);
        // country_code is always sent with this fixed value, whatever the optional country name
        // holds.
        body.put("country_code", "0086");
        // 可选地址字段
        String countryName = wkVBinding.countryNameEt.getText() != null ? wkVBinding.countryNameEt.getText().toString().trim() : "";
        if (!TextUtils.isEmpty(countryName)) body.put("country_name", countryName);
        String address = wkVBinding.addressEt.getText() != null ? wkVBinding.addressEt.getText().toString().trim() : "";
        if (!TextUtils.isEmpty(address)) body.put("address", address);

        RequestBody requestBody = RequestBody.create(
                body.toJSONString(), MediaType.parse("application/json; charset=utf-8"));
        // A POST to the same path that fetchRealnameStatus reads with GET.
        OkHttpUtils.getInstance().getOkHttpClient().newCall(
                new Request.Builder()
                        .url(ApiEndpoints.baseUrl + "user/realname")
                        .post(requestBody)
                        .build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs enqueue callbacks off the main thread, so every view and popup
                // change is posted through runOnUiThread.
                runOnUiThread(() -> {
                    loadingPopup.dismiss();
                    showToast(getString(R.string.network_error));
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread before switching threads, since reading
                // it does I/O and an OkHttp response body can be consumed only once.
                String resStr = response.body() != null ? response.body().string() : "";
                runOnUiThread(() -> {
                    loadingPopup.dismiss();
                    if (response.isSuccessful()) {
                        showToast(getString(R.string.realname_submitted));
                        // After a successful submit the status is fetched again, so the form gives
                        // way to whatever state the server now reports.
                        fetchRealnameStatus();
                    } else {
                        try {
                            JSONObject jsonObj = JSON.parseObject(resStr);
                            // On an HTTP error the server's "msg" is shown. A body that is not
                            // JSON, or has no "msg", falls back to the generic message.
                            showToast(jsonObj != null && jsonObj.getString("msg") != null ? jsonObj.getString("msg") : getString(R.string.request_failed));
                        } catch (Exception e) {
                            showToast(getString(R.string.request_failed));
                        }
                    }
                });
            }
        });
    }

    private void fetchRealnameStatus() {
        // Every outcome (network failure, non-2xx response, null JSON, parsed status, or an
        // exception) ends in exactly one applyStatusResult call, with -1 standing for the first
        // three and for the exception.
        OkHttpUtils.getInstance().getOkHttpClient().newCall(
                new Request.Builder()
                        .url(ApiEndpoints.baseUrl + "user/realname")
                        .get()
                        .build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    showToast(getString(R.string.network_error));
                    // The binding is checked before use, and the form is reopened so the user can
                    // still submit while offline.
                    if (wkVBinding != null) {
                        wkVBinding.statusTv.setVisibility(View.VISIBLE);
                        wkVBinding.statusTv.setText(getString(R.string.realname_not_submitted));
                        wkVBinding.formLayout.setVisibility(View.VISIBLE);
                        wkVBinding.submitBtn.setVisibility(View.VISIBLE);
                    }
                    applyStatusResult(-1);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resStr = response.body() != null ? response.body().string() : "";
                runOnUiThread(() -> {
                    try {
                        // A non-2xx status is treated like "not submitted": the status text, form
                        // and submit button are shown.
                        if (!response.isSuccessful()) {
                            wkVBinding.statusTv.setVisibility(View.VISIBLE);
                            wkVBinding.statusTv.setText(getString(R.string.realname_not_submitted));
                            wkVBinding.formLayout.setVisibility(View.VISIBLE);
                            wkVBinding.submitBtn.setVisibility(View.VISIBLE);
                            applyStatusResult(-1);
                            return;
                        }
                        JSONObject json = JSON.parseObject(resStr);
                        // A body that parses to null sends -1 onward without changing any view.
                        if (json == null) {
                            applyStatusResult(-1);
                            return;
                        }

                        // fastjson's getIntValue gives 0 for a missing key, so a response without
                        // status takes the reviewing branch. Status -1 means not submitted, 0
                        // reviewing, 1 verified, and any other value is handled as rejected.
                        int status = json.getIntValue("status");
                        wkVBinding.statusTv.setVisibility(View.VISIBLE);
                        if (status == -1) {
                            wkVBinding.statusTv.setText(getString(R.string.realname_not_submitted));
                            wkVBinding.formLayout.setVisibility(View.VISIBLE);
                            wkVBinding.submitBtn.setVisibility(View.VISIBLE);
                        } else if (status == 0) {
                            wkVBinding.formLayout.setVisibility(View.GONE);
                            wkVBinding.statusTv.setText(getString(R.string.realname_reviewing) + "\n" + getString(R.string.realname_submitted));
                        } else if (status == 1) {
                            wkVBinding.formLayout.setVisibility(View.GONE);
                            String realName = json.getString("real_name");
                            String idCardNo = json.getString("id_card");
                            // Keeps the first and last four characters. An 18-character number
                            // becomes 4 characters, 10 stars and 4 characters. A number of 8
                            // characters or fewer is shown unmasked.
                            if (!TextUtils.isEmpty(idCardNo) && idCardNo.length() > 8) {
                                idCardNo = idCardNo.substring(0, 4) + "**********" + idCardNo.substring(idCardNo.length() - 4);
                            }
                            wkVBinding.statusTv.setText(getString(R.string.realname_verified)
                                    + (realName != null ? "\n" + realName : "")
                                    + (idCardNo != null ? "\n" + idCardNo : ""));
                        } else {
                            // The rejected case reopens the form prefilled with the server's
                            // values and appends the reason when the server gives one.
                            wkVBinding.formLayout.setVisibility(View.VISIBLE);
                            wkVBinding.submitBtn.setVisibility(View.VISIBLE);
                            wkVBinding.realNameEt.setText(json.getString("real_name"));
                            wkVBinding.idCardEt.setText(json.getString("id_card"));
                            wkVBinding.countryNameEt.setText(json.getString("country_name"));
                            wkVBinding.addressEt.setText(json.getString("address"));
                            String rejectReason = json.getString("audit_remark");
                            String rejectMsg = getString(R.string.realname_rejected);
                            if (!TextUtils.isEmpty(rejectReason)) {
                                rejectMsg += "\n拒绝原因：" + rejectReason;
                            }
                            rejectMsg += "\n可修改后重新提交";
                            wkVBinding.statusTv.setText(rejectMsg);
                            // Both images are cleared along with their previews, so
                            // validateAndSubmit fails until the user picks front and back again.
                            frontImagePath = null;
                            backImagePath = null;
                            frontImageUri = null;
                            backImageUri = null;
                            wkVBinding.frontIv.setImageDrawable(null);
                            wkVBinding.backIv.setImageDrawable(null);
                            if (wkVBinding.frontHintView != null) wkVBinding.frontHintView.setVisibility(View.VISIBLE);
                            if (wkVBinding.backHintView != null) wkVBinding.backHintView.setVisibility(View.VISIBLE);
                        }
                        // The status is passed on so loadRedirectArticle can skip the article for
                        // a verified user.
                        applyStatusResult(status);
                    } catch (Exception e) {
                        // Any exception while reading the JSON or updating views falls back to -1.
                        applyStatusResult(-1);
                    }
                });
            }
        });
    }

    private void applyStatusResult(int status) {
        // The flag is consumed here, so only the status load that follows a failed article skips
        // the article.
        if (pendingReload) {
            pendingReload = false;
            showUploadPanel();
            return;
        }
        loadRedirectArticle(status);
    }

    private void loadRedirectArticle(int status) {
        // The article is shown only when redirect is enabled, the id is positive, articleLayout
        // exists and the status is not 1. Every other case shows the upload panel.
        if (!AppConfig.isRedirectEnabled() || redirectArticleId <= 0) {
            showUploadPanel();
            return;
        }
        if (wkVBinding.articleLayout == null) {
            showUploadPanel();
            return;
        }
        if (status == 1) {
            showUploadPanel();
            return;
        }
        // While the article is requested, the content layout, form and status text are hidden so
        // only the article area is visible.
        wkVBinding.articleLayout.setVisibility(View.VISIBLE);
        if (wkVBinding.contentLayout != null) {
            wkVBinding.contentLayout.setVisibility(View.GONE);
        }
        wkVBinding.formLayout.setVisibility(View.GONE);
        wkVBinding.statusTv.setVisibility(View.GONE);
        // The callback result is forwarded through postArticleResult, which moves the handling
        // onto the UI thread and drops msg.
        AppVersionChecker.getInstance().getArticle(redirectArticleId, (code, msg, item) -> postArticleResult(code, msg, item));
    }

    private void showUploadPanel() {
        // Each view is null-checked, so this is a no-op for views the layout lacks.
        if (wkVBinding != null) {
            if (wkVBinding.articleLayout != null) wkVBinding.articleLayout.setVisibility(View.GONE);
            if (wkVBinding.contentLayout != null) wkVBinding.contentLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from articleLayout before destroy, and super.onDestroy runs
        // last.
        if (wkVBinding != null && wkVBinding.webView != null && wkVBinding.articleLayout != null) {
            wkVBinding.articleLayout.removeView(wkVBinding.webView);
            wkVBinding.webView.destroy();
        }
        super.onDestroy();
    }

    private long getRedirectArticleId() {
        // Null config, a missing or empty value, or a non-numeric string all yield 0. For example,
        // " 12 " parses to 12 after trimming, and "abc" gives 0.
        String value = AppConfig.getInstance().getAppConfig() != null && AppConfig.getInstance().getAppConfig().customer_realname_redirect_article_id != null
                ? AppConfig.getInstance().getAppConfig().customer_realname_redirect_article_id : "";
        if (TextUtils.isEmpty(value)) return 0;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void postArticleResult(int code, String msg, com.chat.base.entity.ArticleItem item) {
        runOnUiThread(() -> onArticleLoaded(code, item));
    }

    private void onArticleLoaded(int code, com.chat.base.entity.ArticleItem item) {
        // Results that arrive after the activity starts finishing, or when the binding or WebView
        // is missing, are dropped.
        if (isFinishing() || wkVBinding == null || wkVBinding.webView == null) {
            return;
        }
        // Only code 200 with a non-null item renders, a null content renders as an empty page, and
        // relative links in the HTML resolve against webBaseUrl.
        if (code == 200 && item != null) {
            String html = item.content == null ? "" : item.content;
            wkVBinding.webView.loadDataWithBaseURL(ApiEndpoints.webBaseUrl, html, "text/html", "UTF-8", null);
            return;
        }
        // On any other result the flag is set and status re-fetched, which ends on the upload
        // panel through applyStatusResult.
        pendingReload = true;
        fetchRealnameStatus();
    }

    private void setupWebView(android.webkit.WebView webView) {
        android.webkit.WebSettings settings = webView.getSettings();
        // Enables JavaScript, uses a wide viewport with overview mode so the page fits the screen
        // width, and LOAD_NO_CACHE so each load bypasses the cache.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * 正面图片上传回调：成功时记录返回的地址，失败时终止提交并提示。
     */
    private final class FrontUploadCallBack implements UploadModel.UploadCallback {

        /**
         * Shared with uploadIdCards; this callback writes only slot 0, and the back callback
         * writes slot 1.
         */
        private final String[] remoteUrls;
        private final Runnable onDone;
        private final AtomicBoolean failed;

        FrontUploadCallBack(String[] remoteUrls, Runnable onDone, AtomicBoolean failed) {
            this.remoteUrls = remoteUrls;
            this.onDone = onDone;
            this.failed = failed;
        }

        @Override
        public void onSuccess(String path, String oldPath) {
            runOnUiThread(() -> {
                // Once either side has failed, a later success is ignored, so it neither reaches
                // onDone nor triggers a submit.
                if (failed.get()) return;
                // A success that returns an empty path counts as a failure and stops the
                // submission the same way onFailure does.
                if (TextUtils.isEmpty(path)) {
                    failed.set(true);
                    loadingPopup.dismiss();
                    showToast(getString(R.string.image_upload_failed));
                    return;
                }
                remoteUrls[0] = path;
                onDone.run();
            });
        }

        @Override
        public void onFailure(UploadFileResult result) {
            runOnUiThread(() -> {
                // Marks failure for the pair and prefers the server's remark over the generic
                // message.
                failed.set(true);
                loadingPopup.dismiss();
                showToast(result.remark != null ? result.remark : getString(R.string.image_upload_failed));
            });
        }
    }

    /**
     * 反面图片上传回调：成功时记录返回的地址，失败时终止提交并提示。
     */
    private final class BackUploadCallBack implements UploadModel.UploadCallback {

        private final String[] remoteUrls;
        private final Runnable onDone;
        private final AtomicBoolean failed;

        BackUploadCallBack(String[] remoteUrls, Runnable onDone, AtomicBoolean failed) {
            this.remoteUrls = remoteUrls;
            this.onDone = onDone;
            this.failed = failed;
        }

        @Override
        public void onSuccess(String path, String oldPath) {
            runOnUiThread(() -> {
                // Same rules as the front callback: stop after a failure, and treat an empty path
                // as a failure.
                if (failed.get()) return;
                if (TextUtils.isEmpty(path)) {
                    failed.set(true);
                    loadingPopup.dismiss();
                    showToast(getString(R.string.image_upload_failed));
                    return;
                }
                // The back image's returned path goes only into slot 1, which submitRealname later
                // sends as id_card_back.
                remoteUrls[1] = path;
                onDone.run();
            });
        }

        @Override
        public void onFailure(UploadFileResult result) {
            runOnUiThread(() -> {
                failed.set(true);
                loadingPopup.dismiss();
                showToast(result.remark != null ? result.remark : getString(R.string.image_upload_failed));
            });
        }
    }
}
