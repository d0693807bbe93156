/*
 * Carries a single long value for a comment's elapsed time, read and written through its
 * accessors.
 */
package com.dalvevel.gabbychat.Models;

public class CommentPost {


    private long timeAgoComment;

    public long getTimeAgoComment() {
        return timeAgoComment;
    }

    public void setTimeAgoComment(long timeAgoComment) {
        this.timeAgoComment = timeAgoComment;
    }
}
