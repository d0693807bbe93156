package com.dalvevel.gabbychat.Models;

/**
 * One user I follow, under Following/<me>, keyed by that user's id.
 */
public class Following {

    private String follow, username;
    private Long date;

    public Following() {
    }

    public String getFollow() {
        return follow;
    }

    public void setFollow(String follow) {
        this.follow = follow;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
