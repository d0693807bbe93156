/*
 * Holds the display data of a post: author name, author image, text, an elapsed-time value and
 * like and comment counts. No constructor is declared, so instances start empty and are filled
 * only through the setters.
 */
package com.dalvevel.gabbychat.Models;

public class MyPosts {

    private String fullname, poster_image, textPost;
    /**
     * A boxed Long, so it stays null rather than zero until set, unlike the two int counts below,
     * which start at 0.
     */
    private Long time_post_ago;
    private int nmblikes, nmbComment;

    public String getTextPost() {
        return textPost;
    }

    public void setTextPost(String textPost) {
        this.textPost = textPost;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getPoster_image() {
        return poster_image;
    }

    public void setPoster_image(String poster_image) {
        this.poster_image = poster_image;
    }

    public Long getTime_post_ago() {
        return time_post_ago;
    }

    public void setTime_post_ago(Long time_post_ago) {
        this.time_post_ago = time_post_ago;
    }

    public int getNmblikes() {
        return nmblikes;
    }

    public void setNmblikes(int nmblikes) {
        this.nmblikes = nmblikes;
    }

    public int getNmbComment() {
        return nmbComment;
    }

    public void setNmbComment(int nmbComment) {
        this.nmbComment = nmbComment;
    }
}
