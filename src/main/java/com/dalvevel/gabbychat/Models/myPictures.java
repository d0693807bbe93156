/*
 * Wraps one picture string, stored as thumb_picture and exposed through getPicture and setPicture.
 */
package com.dalvevel.gabbychat.Models;

public class myPictures {
    private String thumb_picture;

    public myPictures() {
    }
    public String getPicture() {
        return thumb_picture;
    }
    public void setPicture(String thumb_picture) {
        this.thumb_picture = thumb_picture;
    }
    public myPictures(String thumb_picture) {
        this.thumb_picture = thumb_picture;
    }
}
