/*
 * Holds one blocked-user entry: the blocked account's username, profile photo, first and last name
 * and the block date, all as plain strings. The full constructor sets the fields in that order,
 * while the empty constructor leaves all five null until the setters fill them.
 */
package com.dalvevel.gabbychat.Models;

public class Blocked_users {
    /**
     * These fields are package-private, so other classes in this package can read them without the
     * accessors.
     */
    String username, photoProfile, firstName, lastName, date_blocked;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDate_blocked() {
        return date_blocked;
    }

    public void setDate_blocked(String date_blocked) {
        this.date_blocked = date_blocked;
    }

    public String getPhotoProfile() {
        return photoProfile;
    }

    public void setPhotoProfile(String photoProfile) {
        this.photoProfile = photoProfile;
    }

    public Blocked_users(String username, String photoProfile, String firstName, String lastName, String date_blocked) {
        this.username = username;
        this.photoProfile = photoProfile;
        this.firstName = firstName;
        this.lastName = lastName;
        this.date_blocked = date_blocked;
    }

    public Blocked_users() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
