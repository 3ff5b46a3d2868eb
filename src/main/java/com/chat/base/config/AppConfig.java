package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.entity.WKAPPConfig;

import app.ui2.AppContextHolder;

/**
 * The signed-in user's values and the last app config, kept in the app's SharedPreferences
 * "wk_config": the sign-in writes "token", "uid" and "user_info" (a JSON object).
 */
public class AppConfig {
    public static final String PREFS = "wk_config";

    public static AppConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Whether the real-name screen may show the configured article instead of its form
     * ("realname_redirect", on unless turned off).
     */
    public static boolean isRedirectEnabled() {
        return prefs().getBoolean("realname_redirect", true);
    }

    public String getToken() {
        return prefs().getString("token", "");
    }

    public String getUid() {
        return prefs().getString("uid", "");
    }

    /**
     * Never null: without stored user info every field is empty.
     */
    public UserInfoEntity getUserInfo() {
        UserInfoEntity info = parse(prefs().getString("user_info", ""), UserInfoEntity.class);
        return info != null ? info : new UserInfoEntity();
    }

    /**
     * The config kept from the last app-config request, or null before the first one.
     */
    public WKAPPConfig getAppConfig() {
        return parse(prefs().getString("app_config", ""), WKAPPConfig.class);
    }

    public void saveAppConfig(WKAPPConfig config) {
        prefs().edit().putString("app_config", JSON.toJSONString(config)).apply();
    }

    private static <T> T parse(String json, Class<T> type) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            return JSON.parseObject(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs() {
        return AppContextHolder.get().application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private AppConfig() {
    }

    private static abstract class InstanceHolder {
        static final AppConfig INSTANCE = new AppConfig();
    }
}
