package com.chat.base.entity;

import app.ui2.BaseEntity;

/**
 * The app config the server hands out.
 */
public class WKAPPConfig extends BaseEntity {
    public String redpack_send_default_wallet_code;
    public int redpack_max_amount;
    public int redpack_max_count;
    public String customer_realname_redirect_article_id;
}
