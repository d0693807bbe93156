package com.dalvevel.gabbychat.Models;

/**
 * One conversation under chat/<me>, keyed by the other user's id.
 */
public class Messaging {

    private Long TimeAgo;

    public Messaging() {
    }

    public Long getTimeAgo() {
        return TimeAgo;
    }

    public void setTimeAgo(Long timeAgo) {
        TimeAgo = timeAgo;
    }
}
