package com.chat.base.entity;

import app.ui2.BaseEntity;

/**
 * The signed-in user's info as the sign-in stores it.
 */
public class UserInfoEntity extends BaseEntity {
    public String referralCode;
}
