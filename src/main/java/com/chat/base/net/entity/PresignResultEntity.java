/*
 * A BaseEntity holding the upload URL and the object path returned for a presign request.
 */
package com.chat.base.net.entity;

import app.ui2.BaseEntity;

public class PresignResultEntity extends BaseEntity {
    public String upload_url;
    public String path;
}
