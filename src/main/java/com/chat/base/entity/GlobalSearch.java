package com.chat.base.entity;

import java.util.List;

import app.ui2.BaseEntity;

/**
 * The messages a search found.
 */
public class GlobalSearch extends BaseEntity {
    public List<GlobalMessage> messages;
}
