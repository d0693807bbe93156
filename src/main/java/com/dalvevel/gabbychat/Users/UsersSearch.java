package com.dalvevel.gabbychat.Users;

/**
 * One user in the search index search/<liveIn>/<sex>/<age bracket>, keyed by the user's id.
 */
public class UsersSearch {

    private String userID;

    /**
     * The database maps snapshots to this class through this no-argument constructor and the
     * setter.
     */
    public UsersSearch() {
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
