package com.dalvevel.gabbychat.Firebase;

/**
 * Writes the "app_state" field under users/<uid> for the signed-in user; each setter overwrites
 * the last value, so the field holds one of "pause", "start" or "killed".
 */
public class AppState {
    /* "pause" состояние означает что пользователь уже свернул приложение но еще работает и в onPause жизненого цикла активности */
    public static void setAppStatePause(dbClassFirebase dbClassFirebase) {
        // The value is a plain string, and readers compare against these exact spellings.
        dbClassFirebase.getDbRefUSers().child(dbClassFirebase.getUserID()).child("app_state").setValue("pause");
    }

    //"start" состояние означание что пользователь активный и находится на экране приложения.
    public static void setAppStateStart(dbClassFirebase dbClassFirebase) {
        dbClassFirebase.getDbRefUSers().child(dbClassFirebase.getUserID()).child("app_state").setValue("start");
    }

    //"killed" состояние означает что пользователь вышел из списка выполняемых приложений
    public static void setAppStateKilled(dbClassFirebase dbClassFirebase) {
        dbClassFirebase.getDbRefUSers().child(dbClassFirebase.getUserID()).child("app_state").setValue("killed");
    }
}
