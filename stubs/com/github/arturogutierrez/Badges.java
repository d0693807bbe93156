// Replacement of the Badges library: launcher icon badges through the served ShortcutBadger.
package com.github.arturogutierrez;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

public final class Badges {

    private Badges() {
    }

    public static void setBadge(Context context, int count) throws BadgesNotSupportedException {
        try {
            ShortcutBadger.applyCountOrThrow(context, count);
        } catch (ShortcutBadgeException e) {
            throw new BadgesNotSupportedException("Badges are not supported: " + e.getMessage());
        }
    }

    public static void removeBadge(Context context) throws BadgesNotSupportedException {
        try {
            ShortcutBadger.removeCountOrThrow(context);
        } catch (ShortcutBadgeException e) {
            throw new BadgesNotSupportedException("Badges are not supported: " + e.getMessage());
        }
    }
}
