/*
 * Reports presigned-upload stages to telemetry as one JSON event, clamping size and duration to
 * zero or more; errors are only logged.
 */
package upload;

import com.chat.base.net.TelemetryClient;

import org.json.JSONObject;

import app.ui2.Logger;

/**
 * 上传链路观测打点。
 * stage 取值：
 *   presign_api_fail  — 获取 presigned url 的接口失败或返回为空
 *   presign_put_ok    — presigned PUT 成功
 *   presign_put_fail  — presigned PUT IO 异常或 non-2xx
 * 上报出错时只记录日志，不向外抛出。
 */
public abstract class UploadMetrics {
    public static void reportPresign(String stage, int httpCode, long sizeBytes, long durationMs) {
        try {
            // Only stage needs escaping; the numbers go in bare, e.g. a size of -5 is sent as 0.
            String payload = "{\"stage\":\"" + escapeJson(stage)
                    + "\",\"http_code\":" + httpCode
                    + ",\"size_bytes\":" + Math.max(sizeBytes, 0)
                    + ",\"duration_ms\":" + Math.max(durationMs, 0) + "}";
            TelemetryClient.getInstance().track("video_upload_presign", new JSONObject(payload));
        } catch (Throwable t) {
            Logger.log("WKUploadMetric reportPresign error: " + t.getMessage());
        }
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are doubled before quotes get theirs, so the added backslashes stay single.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
