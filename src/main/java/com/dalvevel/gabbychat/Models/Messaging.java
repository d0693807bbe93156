package com.dalvevel.gabbychat.Models;

/**
 * One conversation under chat/<me>, keyed by the other user's id. The list reads its TimeAgo
 * (a Long) straight from the database, and a key that starts with a capital maps onto no bean
 * setter, so it holds no field.
 */
public class Messaging {

    public Messaging() {
    }
}
