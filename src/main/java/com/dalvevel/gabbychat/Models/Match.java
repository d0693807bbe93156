/*
 * Wraps one username string; the constructor, getUsername and setUsername all read or write the
 * userame field.
 */
package com.dalvevel.gabbychat.Models;

public class Match {

    private String userame;

    public Match() {
    }

    public String getUsername() {
        return userame;
    }

    public void setUsername(String userame) {
        this.userame = userame;
    }

    public Match(String userame) {
        this.userame = userame;
    }
}
