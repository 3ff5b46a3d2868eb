/*
 * An entity with the uid and name of one receipt entry, as parsed by MessageApi.
 */
package receipt;

import app.ui2.BaseEntity;

/**
 * A member who read a message.
 */
public class MessageReceipt extends BaseEntity {
    public String uid;
    public String name;
}
