package com.chat.base.entity;

import app.ui2.BaseEntity;

/**
 * A version of the app the server offers.
 */
public class AppVersion extends BaseEntity {
    public String app_version;
    public String download_url;
}
