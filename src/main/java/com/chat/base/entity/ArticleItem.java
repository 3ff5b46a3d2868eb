package com.chat.base.entity;

import app.ui2.BaseEntity;

/**
 * An article of the server; content is its HTML.
 */
public class ArticleItem extends BaseEntity {
    public String content;
}
