package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {
    private MusicService mService;
    private MediaControllerCompat mController;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        mService = Robolectric.setupService(MusicService.class);
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
        mNotifications = mService.getSystemService(NotificationManager.class);
    }

    private void queue(String id, String section, String unformattedId, String thumbnail) {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("file:///media/" + id + ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Bundle extras = new Bundle();
        extras.putString("__SECTION_ID__", section);
        extras.putString("__PLAYLIST_ID__", "list-" + section);
        extras.putString("__UNFORMATTED_ID__", unformattedId);
        extras.putString("__LARGE_THUMBNAIL__", thumbnail);
        mController.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId(id)
                .setTitle("Title " + id).setSubtitle("Artist " + id).setMediaUri(uri)
                .setExtras(extras).build());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification play(String id) {
        mController.getTransportControls().playFromMediaId(id, null);
        idle();
        return shadowOf(mNotifications).getNotification(103);
    }

    @Test
    public void playPostsForegroundNotification() {
        queue("a", "music", "u1", null);
        Notification notification = play("a");
        assertNotNull(notification);
        assertEquals("Title a", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist a", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.actions.length);
        assertEquals("Pause", notification.actions[1].title.toString());
        assertEquals(103, shadowOf(mService).getLastForegroundNotificationId());
    }
}
