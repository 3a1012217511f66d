package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

/**
 * Starts MusicService in its host, Robolectric: queues two items, plays the first, skips to the
 * next and prints the notification each time. Run by the README's start command alone.
 */
public class StartMusicService extends MusicNotificationManagerTest {
    @Test
    public void start() {
        queue("song", "music", "1", null);
        queue("radio", "live", "2", null);
        print(play("song"));
        mController.getTransportControls().skipToNext();
        idle();
        print(current());
    }

    private void print(Notification notification) {
        StringBuilder actions = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            actions.append(' ').append(action.title);
        }
        System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | actions:"
                + actions + " | foreground: " + !shadowOf(mService).isForegroundStopped());
    }
}
