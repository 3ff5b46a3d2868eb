/*
 * Uploads local files by one of two routes. On the multipart route, uploadFile calls
 * uploadAttempt, which POSTs the file and, on a retryable code, schedules itself again with
 * backoff. The attempt number, start time and a shared list of codes travel in its arguments, and
 * only the final outcome reaches UploadTaskManager and the UploadListener; a final failure is sent
 * as an upload_fail event. On the direct route, presignUpload2, requestUploadUrl or fetchUploadUrl
 * hands back a URL through a PresignListener, and putToPresignedUrl PUTs the file with OkHttp,
 * reporting stages through UploadMetrics.
 */
package upload;

import com.chat.base.base.WKBaseModel;
import com.chat.base.config.ApiEndpoints;
import com.chat.base.net.ApiService;
import com.chat.base.net.OkHttpUtils;
import com.chat.base.net.RetrofitUtils;
import com.chat.base.net.TelemetryClient;
import com.chat.base.net.UploadErrorCapture;
import com.chat.base.net.RequestResultListener;
import com.chat.base.net.entity.PresignRequest;
import com.chat.base.net.entity.PresignResultEntity;
import com.chat.base.net.entity.UploadFileUrl;
import com.chat.base.net.entity.UploadResultEntity;
import com.chat.base.net.ud.UploadService;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import app.ui2.ThreadUtils;
import util.IdGenerator;
import app.ui2.Logger;

public class UploadModel extends WKBaseModel {
    public static UploadModel getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * With three retries the delays are 1000, 2000 and 4000 ms, so this cap only matters from
     * attempt 5 (16000 ms).
     */
    private static final long MAX_RETRY_DELAY_MS = 10000;

    /**
     * Zero or negative codes count as retryable, as do 408, 425, 429, 500, 502, 503 and 504; any
     * other code, such as 404 or 501, fails at once.
     */
    private static boolean shouldRetryCode(int code) {
        if (code <= 0) {
            return true;
        }
        if (code == 408 || code == 425 || code == 429) {
            return true;
        }
        return code == 500 || code == 502 || code == 503 || code == 504;
    }

    /**
     * Doubles from one second: attempt 1 gives 1000 ms, 2 gives 2000, 3 gives 4000, then the value
     * is capped at MAX_RETRY_DELAY_MS; attempt 0 or less gives 0.
     */
    private static long retryDelayMillis(int attempt) {
        if (attempt <= 0) return 0;
        long d = (long) (1000d * Math.pow(2.0, attempt - 1));
        return Math.min(d, MAX_RETRY_DELAY_MS);
    }
    /**
     * Returns the path query parameter of a URL, e.g. x/upload?path=/a/b.jpg gives /a/b.jpg; null
     * input, a missing parameter or a parse error gives null.
     */
    private static String parsePathParam(String pathRaw) {
        if (pathRaw == null) return null;
        try {
            android.net.Uri u = android.net.Uri.parse(pathRaw);
            return u.getQueryParameter("path");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds the upload_fail event: codes lists every status seen across attempts, size is 0 when
     * the file is missing, and ms runs from the first attempt, so it includes retry delays. Any
     * error here is swallowed.
     */
    private static void sendUploadFailure(String stage, String path, String filePath, String codes, String err, long startMs) {
        try {
            JSONObject metrics = new JSONObject();
            metrics.put("stage", stage);
            metrics.put("path", path != null ? path : "");
            metrics.put("codes", codes);
            if (err != null) {
                metrics.put("err", err);
            }
            long size = 0;
            if (filePath != null) {
                File f = new File(filePath);
                if (f.exists()) {
                    size = f.length();
                }
            }
            metrics.put("size", size);
            long ms = System.currentTimeMillis() - startMs;
            metrics.put("ms", ms);
            TelemetryClient.getInstance().track("upload_fail", metrics);
        } catch (Throwable ignored) {
        }
    }

    /**
     * One multipart POST try; attempt is 0 on the first call, and startMs and the shared codes
     * builder pass unchanged into each retry.
     */
    private void uploadAttempt(final String uploadType, final String filePath, final Object tag, final UploadListener uploadListener, final int attempt, final long startMs, final StringBuilder codes) {
        final MediaType mediaType = MediaType.parse("multipart/form-data");
        File file = new File(filePath);
        // The body and its progress wrapper are rebuilt from the file on every attempt, under the
        // same tag.
        final RequestBody requestBody = RequestBody.create(file, mediaType);
        ProgressRequestBody progressBody = new ProgressRequestBody(requestBody, tag);
        final MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", file.getName(), progressBody);
        request(RetrofitUtils.getInstance().createUploadService(UploadService.class).upload(uploadType, fileBody), new RequestResultListener<UploadResultEntity>() {
            @Override
            public void onSuccess(UploadResultEntity result) {
                String path = result != null ? result.path : null;
                // The task manager hears of success only with both tag and path; the listener is
                // called even when path is null.
                if (tag != null && path != null) {
                    UploadTaskManager.Companion.getInstance().onSuccess(tag, path);
                }
                if (uploadListener != null) {
                    uploadListener.onSuccess2(path);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // uploadType is parsed as a URL; its path parameter keys the error lookup and the
                // failure report.
                String path = parsePathParam(uploadType);
                String err = UploadErrorCapture.getError(path);
                // Codes build up across tries, e.g. "503,503,502" once the first try and two
                // retries have failed.
                if (codes.length() > 0) {
                    codes.append(',');
                }
                codes.append(code);
                int nextAttempt = attempt + 1;
                // 首次上传失败后最多重试 3 次，指数退避
                if (nextAttempt < 4 && isRetryableStatus(code)) {
                    long delay = computeRetryDelay(nextAttempt);
                    Logger.log("upload retry attempt=" + nextAttempt + "/3 delay=" + delay + "ms code=" + code + " msg=" + msg + " file=" + filePath);
                    // Returns right after scheduling, so the listener and task manager hear
                    // nothing until the chain ends.
                    ThreadUtils.postDelayed(() -> retryUpload(UploadModel.this, uploadType, filePath, tag, uploadListener, nextAttempt, startMs, codes), delay);
                    return;
                }
                // Reached on a non-retryable code or after the third retry, so the failure is
                // reported once with stage post.
                reportUploadFailure("post", path, filePath, codes.toString(), err, startMs);
                if (tag != null) {
                    UploadTaskManager.Companion.getInstance().onFail(tag, msg != null ? msg : "upload failed");
                }
                if (uploadListener != null) {
                    uploadListener.onFailure2();
                }
            }
        });
    }

    /**
     * 默认上传，任务标签为文件路径
     *
     * @param uploadType     上传地址
     * @param filePath       文件绝对路径
     * @param uploadListener 监听事件
     */
    public void uploadFileDefault(String uploadType, String filePath, final UploadListener uploadListener) {
        // The file path doubles as the task tag.
        uploadFile(uploadType, filePath, filePath, uploadListener);
    }

    /**
     * 上传数据
     *
     * @param uploadType     上传地址
     * @param filePath       文件绝对路径
     * @param tag            任务标签
     * @param uploadListener 回调监听
     */
    public void uploadFile(String uploadType, String filePath, final Object tag, final UploadListener uploadListener) {
        // Starts a new chain: attempt 0, clock from now, empty code list.
        uploadAttempt(uploadType, filePath, tag, uploadListener, 0, System.currentTimeMillis(), new StringBuilder());
    }

    /**
     * 通过 /file/upload 获取上传文件地址
     *
     * @param folder   业务目录
     * @param bgType   类型
     * @param filePath 本地文件路径
     * @param listener 回调监听
     */
    public void requestUploadUrl(String folder, byte bgType, String filePath, final PresignListener listener) {
        // With no dot, lastIndexOf gives -1 and the whole name becomes the suffix, e.g. "clip"
        // ends the path in <id>.clip.
        String fileName = new File(filePath).getName();
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        // Layout is /bgType/folder/id.suffix with bgType as a decimal number, e.g. byte 2, folder
        // img and a.jpg give /2/img/<id>.jpg.
        String path = "/" + bgType + "/" + folder + "/" + IdGenerator.getInstance().nextId() + "." + suffix;
        // Slashes are kept and other reserved characters escaped before the path enters the query
        // string.
        String encodedPath = android.net.Uri.encode(path, "/");
        final long startMs = System.currentTimeMillis();
        request(createService(ApiService.class).getUploadFileUrl(ApiEndpoints.baseUrl + "file/upload?type=chat&path=" + encodedPath), new RequestResultListener<UploadFileUrl>() {
            @Override
            public void onSuccess(UploadFileUrl uploadFileUrl) {
                String url = uploadFileUrl != null ? uploadFileUrl.url : null;
                // A reply without url is still reported as a get_url failure with code 200, yet
                // the listener gets a call either way, with a null url.
                if (url == null) {
                    reportUploadFailure("get_url", path, filePath, "200", null, startMs);
                }
                // listener is used without a null check, so callers must pass one.
                listener.onResult(url, path);
            }

            @Override
            public void onFail(int code, String msg) {
                reportUploadFailure("get_url", path, filePath, String.valueOf(code), UploadErrorCapture.getError(path), startMs);
                listener.onResult(null, path);
            }
        });
    }

    /**
     * 按给定路径获取上传地址
     */
    public void fetchUploadUrl(String path, final PresignListener listener) {
        // A null or empty path answers at once with a null url and an empty path, sending no
        // request.
        if (path == null || path.isEmpty()) {
            if (listener != null) listener.onResult(null, "");
            return;
        }
        // A missing leading slash is added, e.g. a/b.mp4 becomes /a/b.mp4; the listener gets this
        // normalized form.
        String normalizedPath = path.startsWith("/") ? path : "/" + path;
        String encodedPath = android.net.Uri.encode(normalizedPath, "/");
        request(createService(ApiService.class)
                .getUploadFileUrl(ApiEndpoints.baseUrl + "file/upload?type=chat&path=" + encodedPath),
                new RequestResultListener<UploadFileUrl>() {
                    @Override
                    public void onSuccess(UploadFileUrl uploadFileUrl) {
                        String url = uploadFileUrl != null ? uploadFileUrl.url : null;
                        // Neither branch reports to telemetry, unlike requestUploadUrl.
                        listener.onResult(url, normalizedPath);
                    }
                    @Override
                    public void onFail(int code, String msg) {
                        listener.onResult(null, normalizedPath);
                    }
                });
    }

    /**
     * 使用返回地址上传文件（PUT）
     *
     * @param url         presigned PUT url
     * @param filePath    本地文件绝对路径
     * @param objectPath  成功时回调的对象路径
     * @param contentType 文件类型，为空时用 application/octet-stream
     * @param tag         任务标签
     * @param listener    回调监听
     */
    public void putToPresignedUrl(String url, String filePath, final String objectPath, String contentType, final Object tag, final UploadListener listener) {
        // Fails fast, with no request, metrics or task-manager update, when url or filePath is
        // missing; the next check does the same for an absent or empty file.
        if (url == null || url.isEmpty() || filePath == null || filePath.isEmpty()) {
            if (listener != null) listener.onFailure2();
            return;
        }
        File f = new File(filePath);
        if (!f.exists() || f.length() == 0) {
            Logger.log("presignedPut: file missing or empty " + filePath);
            if (listener != null) listener.onFailure2();
            return;
        }
        // Captured once for the metrics sent from the callbacks.
        final long fileSize = f.length();
        String mime = (contentType != null && !contentType.isEmpty()) ? contentType : "application/octet-stream";
        MediaType mt = MediaType.parse(mime);
        RequestBody fileBody = RequestBody.create(f, mt);
        ProgressRequestBody progress = new ProgressRequestBody(fileBody, tag);
        Request req = new Request.Builder()
                .url(url)
                .put(progress)
                .build();
        final long startMs = System.currentTimeMillis();
        // Listener and task-manager calls are handed to ThreadUtils.post instead of running on
        // OkHttp's callback thread.
        OkHttpUtils.getInstance().getPresignedPutClient().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                long ms = System.currentTimeMillis() - startMs;
                Logger.log("presignedPut IO err: " + e.getMessage());
                // -1 stands for an I/O failure with no HTTP status.
                UploadMetrics.reportPresign("presign_put_fail", -1, fileSize, ms);
                ThreadUtils.post(() -> {
                    if (listener != null) listener.onFailure2();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                long ms = System.currentTimeMillis() - startMs;
                int code = response.code();
                String bodySnippet = null;
                try {
                    // The body is read only on non-2xx replies and cut to 256 characters for the
                    // log line.
                    if (!response.isSuccessful() && response.body() != null) {
                        String b = response.body().string();
                        bodySnippet = b.length() > 256 ? b.substring(0, 256) : b;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    // Closed on every reply, once any error body has been read, so the connection
                    // is released.
                    response.close();
                } catch (Throwable ignored) {
                }
                // Any 2xx counts as success, e.g. 200 or 204.
                if (code >= 200 && code < 300) {
                    UploadMetrics.reportPresign("presign_put_ok", code, fileSize, ms);
                    ThreadUtils.post(() -> {
                        // As on the POST route, the task manager needs both tag and objectPath.
                        if (tag != null && objectPath != null) {
                            UploadTaskManager.Companion.getInstance().onSuccess(tag, objectPath);
                        }
                        if (listener != null) listener.onSuccess2(objectPath);
                    });
                } else {
                    Logger.log("presignedPut http " + code + " body=" + bodySnippet);
                    UploadMetrics.reportPresign("presign_put_fail", code, fileSize, ms);
                    ThreadUtils.post(() -> {
                        if (listener != null) listener.onFailure2();
                    });
                }
            }
        });
    }

    /**
     * 向 /file/presign 申请直传地址；失败或返回为空时回调的 url 为 null。
     */
    public void presignUpload2(String folder, byte bgType, String filePath, String contentType, final PresignListener listener) {
        if (filePath == null || filePath.isEmpty()) {
            if (listener != null) listener.onResult(null, "");
            return;
        }

        File f = new File(filePath);
        // 0 when the file is missing; used only for the metrics.
        final long fileSize = f.exists() ? f.length() : 0;

        String fileName = f.getName();
        String ext = "mp4";
        // Without a dot the extension stays mp4, e.g. "clip" gives /<bgType>/<folder>/<id>.mp4,
        // unlike requestUploadUrl.
        int dotIdx = fileName.lastIndexOf(".");
        if (dotIdx >= 0) {
            ext = fileName.substring(dotIdx + 1);
        }
        //构建object路径
        final String objectPath = "/" + bgType + "/" + folder + "/" + IdGenerator.getInstance().nextId() + "." + ext;
        long expires = 900;
        PresignRequest body = new PresignRequest("chat", objectPath,
                (contentType != null && !contentType.isEmpty()) ? contentType : "video/mp4", expires);
        final long startMs = System.currentTimeMillis();
        request(createService(ApiService.class).presignUpload(ApiEndpoints.baseUrl + "file/presign", body),
                new RequestResultListener<PresignResultEntity>() {
                    @Override
                    public void onSuccess(PresignResultEntity result) {
                        long ms = System.currentTimeMillis() - startMs;
                        // url 或 path 为空时按失败处理，由调用方回退到旧的上传方式
                        if (result == null || result.upload_url == null || result.upload_url.isEmpty() ||
                                result.path == null || result.path.isEmpty()) {
                            Logger.log("presign result empty, fallback to legacy upload");
                            UploadMetrics.reportPresign("presign_api_fail", 200, fileSize, ms);
                            listener.onResult(null, objectPath);
                            return;
                        }
                        // The server's path is passed on, and it may differ from the locally built
                        // objectPath.
                        listener.onResult(result.upload_url, result.path);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        long ms = System.currentTimeMillis() - startMs;
                        Logger.log("presign request failed code=" + code + " msg=" + msg);
                        UploadMetrics.reportPresign("presign_api_fail", code, fileSize, ms);
                        // Failure returns the locally built objectPath with a null url, as in the
                        // empty-result branch.
                        listener.onResult(null, objectPath);
                    }
                });
    }

    /**
     * In this class url is null on every failure branch, with path the local, normalized or empty
     * path.
     */
    public interface PresignListener {
        /**
         * @param url  上传地址；失败时为 null
         * @param path 对象路径
         */
        void onResult(String url, String path);
    }

    /**
     * 上传文件回调
     */
    public interface UploadListener {
        void onSuccess2(String path);

        void onFailure2();
    }

    /**
     * 上传结果回调：按 UploadListener 接收结果，失败时 remark 为空
     */
    public interface UploadCallback extends UploadListener {
        void onSuccess(String path, String oldPath);

        void onFailure(UploadFileResult result);

        @Override
        default void onSuccess2(String path) {
            onSuccess(path, null);
        }

        @Override
        default void onFailure2() {
            onFailure(new UploadFileResult(null));
        }
    }

    private UploadModel() {
    }

    private static abstract class InstanceHolder {
        static final UploadModel INSTANCE = new UploadModel();
    }


    /**
     * Package-level wrappers around private helpers; uploadAttempt's failure callback goes through
     * them for retries, delays and reports.
     */
    static void retryUpload(UploadModel m, String uploadType, String filePath, Object tag, UploadListener uploadListener, int attempt, long startMs, StringBuilder codes) {
        m.uploadAttempt(uploadType, filePath, tag, uploadListener, attempt, startMs, codes);
    }

    static String extractPathParam(String uploadType) {
        return parsePathParam(uploadType);
    }

    static void reportUploadFailure(String stage, String path, String filePath, String codes, String err, long startMs) {
        sendUploadFailure(stage, path, filePath, codes, err, startMs);
    }

    static boolean isRetryableStatus(int code) {
        return shouldRetryCode(code);
    }

    static long computeRetryDelay(int attempt) {
        return retryDelayMillis(attempt);
    }
}
