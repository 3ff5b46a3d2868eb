/*
 * A BaseEntity with the path of an upload, which UploadService's multipart POST returns as its
 * reply.
 */
package com.chat.base.net.entity;

import app.ui2.BaseEntity;

public class UploadResultEntity extends BaseEntity {
    public String path;
}
