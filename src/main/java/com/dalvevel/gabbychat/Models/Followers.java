/*
 * Pairs a follower's username with a profile photo string; the two-argument constructor fills
 * both, while the empty constructor leaves both null until the setters run.
 */
package com.dalvevel.gabbychat.Models;

public class Followers {

    String username, photoProfile;

    public String getPhotoProfile() {
        return photoProfile;
    }

    public void setPhotoProfile(String photoProfile) {
        this.photoProfile = photoProfile;
    }

    public Followers(String username, String photoProfile) {
        this.username = username;
        this.photoProfile = photoProfile;
    }

    public Followers() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }


}
