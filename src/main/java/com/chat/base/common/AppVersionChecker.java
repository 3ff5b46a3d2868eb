package com.chat.base.common;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.chat.base.config.ApiEndpoints;
import com.chat.base.config.AppConfig;
import com.chat.base.entity.AppVersion;
import com.chat.base.entity.ArticleItem;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.net.OkHttpUtils;

import app.ui2.AppContextHolder;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Asks the API server for the newest app version, the app config and articles.
 */
public class AppVersionChecker {
    private static final AppVersionChecker INSTANCE = new AppVersionChecker();

    public interface VersionCallback {
        /**
         * @param version the newer version, or null when there is none or the call failed
         */
        void onVersion(AppVersion version);
    }

    public interface ConfigCallback {
        /**
         * @param type   1 when the config came from the server, 0 when it is the one kept before
         * @param id     unused, null
         * @param config the config, or null when none was ever fetched
         */
        void onConfig(int type, String id, WKAPPConfig config);
    }

    public interface ArticleCallback {
        void onArticle(int code, String msg, ArticleItem item);
    }

    public static AppVersionChecker getInstance() {
        return INSTANCE;
    }

    /**
     * GET {base}common/appversion?version=this app's version name.
     *
     * @param isManual true when the user asked; the answer is the same
     */
    public void checkVersion(boolean isManual, VersionCallback callback) {
        HttpUrl url = HttpUrl.get(ApiEndpoints.baseUrl + "common/appversion").newBuilder()
                .addQueryParameter("version", currentVersionName())
                .build();
        get(url.toString(), (code, body) -> {
            AppVersion version = code == 200 ? parse(body, AppVersion.class) : null;
            if (version != null && (version.app_version == null || version.app_version.isEmpty())) {
                version = null;
            }
            callback.onVersion(version);
        });
    }

    /**
     * GET {base}common/appconfig, kept in AppConfig; a failure hands back the config kept before.
     */
    public void requestAppConfig(ConfigCallback callback) {
        get(ApiEndpoints.baseUrl + "common/appconfig", (code, body) -> {
            WKAPPConfig config = code == 200 ? parse(body, WKAPPConfig.class) : null;
            if (config != null) {
                AppConfig.getInstance().saveAppConfig(config);
                callback.onConfig(1, null, config);
            } else {
                callback.onConfig(0, null, AppConfig.getInstance().getAppConfig());
            }
        });
    }

    /**
     * GET {base}common/article/{id}; code is the HTTP status, or -1 when no answer came.
     */
    public void getArticle(long id, ArticleCallback callback) {
        get(ApiEndpoints.baseUrl + "common/article/" + id, (code, body) ->
                callback.onArticle(code, code == 200 ? null : body, code == 200 ? parse(body, ArticleItem.class) : null));
    }

    private void get(String url, OkHttpUtils.BodyCallback callback) {
        OkHttpUtils.getInstance().enqueue(new Request.Builder().url(url).get().build(), callback);
    }

    private static <T> T parse(String body, Class<T> type) {
        try {
            return JSON.parseObject(body, type);
        } catch (Exception e) {
            return null;
        }
    }

    private static String currentVersionName() {
        Context context = AppContextHolder.get().application;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private AppVersionChecker() {
    }
}
