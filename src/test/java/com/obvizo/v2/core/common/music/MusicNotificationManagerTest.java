/*
 * Drives MusicService under Robolectric through a compat MediaController and inspects the
 * notification posted with id 103. Tests queue items whose extras carry section, playlist,
 * unformatted id and thumbnail, play one by media id, then tap notification actions by index and
 * check titles, session state, foreground status, intents and the large icon. Commands arrive
 * through main-looper posts, so each step idles before reading results.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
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
import org.robolectric.util.ReflectionHelpers;

import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {
    protected MusicService mService;
    protected MediaControllerCompat mController;
    protected NotificationManager mNotifications;

    @Before
    public void setUp() {
        mService = Robolectric.setupService(MusicService.class);
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
        mNotifications = mService.getSystemService(NotificationManager.class);
    }

    protected void queue(String id, String section, String unformattedId, String thumbnail) {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("file:///media/" + id + ".mp3");
        // Registers a 60-second source with zero prepare delay for this URI, so the shadow
        // player's synchronous prepare in MusicService.play succeeds.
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
        // The add is posted to the session's handler, so the queue only grows after idling.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Notification play(String id) {
        mController.getTransportControls().playFromMediaId(id, null);
        idle();
        return shadowOf(mNotifications).getNotification(103);
    }

    @Test
    public void playPostsForegroundNotification() {
        queue("a", "music", "u1", null);
        Notification notification = play("a");
        assertNotNull(notification);
        assertEquals("Title a", title(notification));
        assertEquals("Artist a", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Three actions, the middle one being the play/pause toggle, which reads Pause while
        // playing.
        assertEquals(3, notification.actions.length);
        assertEquals("Pause", notification.actions[1].title.toString());
        assertEquals(103, shadowOf(mService).getLastForegroundNotificationId());
        // getNotificationChannel exists only from API 26, so this check needs the test SDK at 26
        // or above.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                mNotifications.getNotificationChannel("media_channel").getImportance());
    }

    protected Notification current() {
        return shadowOf(mNotifications).getNotification(103);
    }

    protected Notification press(int action) throws Exception {
        // Fires the action's PendingIntent as a button tap would; the notification is read after
        // idling, so it reflects any rebuild.
        current().actions[action].actionIntent.send();
        idle();
        return current();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    private MusicNotificationManager manager() {
        return ReflectionHelpers.getField(mService, "mNotificationManager");
    }

    @Test
    public void noNotificationWhenPlayerOffOrIdsMissing() {
        queue("q", "quiet", "u1", null);
        queue("n", null, "u2", null);
        // Both the quiet section and the null section must leave id 103 unposted.
        assertNull(play("q"));
        assertNull(play("n"));
    }

    @Test
    public void skipToNextRepostsNewTitle() {
        queue("a", "music", "u1", null);
        queue("b", "music", "u2", null);
        play("a");
        mController.getTransportControls().skipToNext();
        idle();
        assertEquals("Title b", title(current()));
    }

    @Test
    public void buttonsReachSession() throws Exception {
        queue("a", "music", "u1", null);
        queue("b", "music", "u2", null);
        queue("c", "music", "u3", null);
        play("a");
        manager().startNotification("music", "x");
        // Actions are indexed 0 previous, 1 play/pause, 2 next; pausing turns the middle label to
        // Play, and pressing it again resumes.
        assertEquals("Play", press(1).actions[1].title.toString());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        press(1);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("Title b", title(press(2)));
        assertEquals("Title a", title(press(0)));
    }

    private int stopLive(String section) throws Exception {
        queue("l", section, "u1", null);
        play("l");
        // For these sections the middle button is a stop action, recognized by its intent action
        // suffix.
        assertTrue(shadowOf(current().actions[1].actionIntent).getSavedIntent().getAction().endsWith("stop"));
        MediaPlayer player = ReflectionHelpers.getField(mService, "mPlayer");
        press(1);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        // The ordinal of the shadow player's state tells whether stop also reset it: IDLE after a
        // reset, STOPPED otherwise.
        return shadowOf(player).getState().ordinal();
    }

    @Test
    public void liveStopResetsWhereSet() throws Exception {
        assertEquals(ShadowMediaPlayer.State.IDLE.ordinal(), stopLive("live"));
    }

    @Test
    public void liveStopPlainWhereNotSet() throws Exception {
        assertEquals(ShadowMediaPlayer.State.STOPPED.ordinal(), stopLive("radio"));
    }

    @Test
    public void stopLeavesForegroundAndUnregisters() throws Exception {
        queue("a", "music", "u1", null);
        queue("b", "music", "u2", null);
        Notification notification = play("a");
        mController.getTransportControls().stop();
        idle();
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertNull(current());
        // Sending the old notification's next action after the stop must not restart playback, so
        // the state stays stopped.
        notification.actions[2].actionIntent.send();
        idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        // Forcing the started flag back on and stopping again checks that a repeated
        // stopNotification does not throw.
        manager().setStarted(true);
        manager().stopNotification();
    }

    @Test
    public void contentIntentOpensSplashWithDeepLink() {
        queue("a", "music", "u1", null);
        queue("b", "music", null, null);
        Intent intent = shadowOf(play("a").contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), intent.getComponent().getClassName());
        // The deep link uses the app scheme with section set to the media id, a, and item set to
        // the unformatted id u1.
        assertEquals("obvizo://#!section=a&item=u1", intent.getDataString());
        // With no unformatted id, the intent carries an empty data string rather than a link.
        assertEquals("", shadowOf(play("b").contentIntent).getSavedIntent().getDataString());
    }

    private boolean largeIconIs(Bitmap expected) {
        return current().getLargeIcon().getBitmap().sameAs(expected);
    }

    @Test
    public void largeIconFromCache() throws Exception {
        // Relative path resolved from the test working directory; the same PNG serves as remote
        // art through a file URL.
        File art = new File("res/drawable/ic_stop_white_24dp.png");
        String url = art.toURI().toString();
        queue("a", "music", "u1", null);
        queue("b", "music", "u2", url);
        play("a");
        assertTrue(largeIconIs(BitmapFactory.decodeResource(mService.getResources(), R.drawable.icon)));
        play("b");
        // On a cache miss the placeholder track icon is shown while the art loads in the
        // background.
        assertTrue(largeIconIs(BitmapFactory.decodeResource(mService.getResources(),
                R.drawable.ic_audiotrack_white_24dp)));
        // Polls up to 100 times at 50 ms, about 5 seconds, for the background load to fill the
        // cache; each miss also queues another load.
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(url) == null; i++) {
            Thread.sleep(50);
        }
        // Pausing rebuilds the notification, which now finds the art in the cache.
        press(1);
        assertTrue(largeIconIs(BitmapFactory.decodeFile(art.getPath())));
    }

    @Test
    public void setStartedSkipsReregistration() throws Exception {
        queue("a", "music", "u1", null);
        // With the started flag set before playing, the later play/pause press must not reach the
        // session, so the state stays playing.
        manager().setStarted(true);
        play("a");
        press(1);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }
}
