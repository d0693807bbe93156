/*
 * Writes the current user's presence under users/<uid>. The "online" child holds the string "true"
 * while the user is active; both the pause and the false setter replace it with a server
 * timestamp. A separate "onlineKilled" child holds the string "true" or "false". The uid is looked
 * up through dbClassFirebase at each call.
 */
package com.dalvevel.gabbychat.Firebase;

import com.google.firebase.database.ServerValue;

public class OnlineUser {

    //"true" означание что пользовтель онлайн
    public static void setUserOnlineTrue(dbClassFirebase dbClassFirebase) {
        dbClassFirebase.getDbRefUSers().child(dbClassFirebase.getUserID()).child("online").setValue("true");
    }

    /* "pause" состояние означает что пользователь уже свернул приложение но еще работает и в onPause жизненого цикла активности */
    public static void setUserOnlinePause(dbClassFirebase dbClassFirebase) {
        // ServerValue.TIMESTAMP is filled in by the server with epoch milliseconds, so readers
        // find a number here instead of the string "true".
        dbClassFirebase.getDbRefUSers().child(dbClassFirebase.getUserID()).child("online").setValue(ServerValue.TIMESTAMP);
    }

    public static void setUserOnlineFalse(dbClassFirebase dbClassFirebase) {
        dbClassFirebase.getDbRefUSers().child(dbClassFirebase.getUserID()).child("online").setValue(ServerValue.TIMESTAMP);
    }

    public static void setUserOnlineKilledAppTrue(dbClassFirebase dbClassFirebase) {
        dbClassFirebase.getDbRefUSers().child(dbClassFirebase.getUserID()).child("onlineKilled").setValue("true");
    }

    public static void setUserOnlineKilledAppFalse(dbClassFirebase dbClassFirebase) {
        dbClassFirebase.getDbRefUSers().child(dbClassFirebase.getUserID()).child("onlineKilled").setValue("false");
    }
}
