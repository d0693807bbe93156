package com.dalvevel.gabbychat.Models;

/**
 * One entry of the notification lists under Notifications_app (likes, follow_request,
 * incoming_call, Visitors), keyed by the other user's id. The lists read the entry's time
 * (TimeAgoLiked, TimeAgoSendFollow, TimeAgoSendCall or visited_time, a Long) straight from the
 * database, and keys that start with a capital map onto no bean setter, so it holds no field.
 */
public class NotifiLikes {

    public NotifiLikes() {
    }
}
