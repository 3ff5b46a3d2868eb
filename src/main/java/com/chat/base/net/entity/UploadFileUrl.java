/*
 * A BaseEntity carrying a single url string and nothing else.
 */
package com.chat.base.net.entity;

import app.ui2.BaseEntity;

public class UploadFileUrl extends BaseEntity {
    public String url;
}
