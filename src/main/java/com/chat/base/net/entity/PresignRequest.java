/*
 * A request body that asks for a presigned upload URL. It carries a type, the object path, the
 * content type and the URL's lifetime, and the constructor stores contentType in the snake-case
 * field content_type.
 */
package com.chat.base.net.entity;

import app.ui2.BaseEntity;

/**
 * Asks for a presigned upload URL of one object path, valid for expires seconds.
 */
public class PresignRequest extends BaseEntity {
    public String type;
    public String path;
    public String content_type;
    public long expires;

    public PresignRequest(String type, String path, String contentType, long expires) {
        this.type = type;
        this.path = path;
        this.content_type = contentType;
        this.expires = expires;
    }
}
