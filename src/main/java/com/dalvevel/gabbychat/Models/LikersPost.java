/*
 * Describes one person who liked a post by a full name and an image string, built either empty
 * with both fields null or by the two-argument constructor in name-then-image order.
 */
package com.dalvevel.gabbychat.Models;

public class LikersPost {

    private String fullname, poster_image;

    public LikersPost() {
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



    public LikersPost(String fullname, String poster_image) {
        this.fullname = fullname;
        this.poster_image = poster_image;
    }
}
