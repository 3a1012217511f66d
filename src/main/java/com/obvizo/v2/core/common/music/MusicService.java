/*
 * Plays queued audio for a media session: controllers add descriptions through the session
 * callback, then play one by media id or skip relative to the current index. Each play swaps in a
 * freshly prepared MediaPlayer and, once it is playing, starts the notification for the item's
 * section and playlist. Every state change is published by updateSession, and stopping keeps the
 * player object, reset or not.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's playback service: a media session over a queue, played by MediaPlayer, with
 * MusicNotificationManager showing the notification.
 */
public class MusicService extends MediaBrowserServiceCompat {
    private static final String MEDIA_ROOT_ID = "__ROOT__";
    private static final String ACTION_RESET = "ACTION_RESET";
    private static final String[] METADATA_KEYS = {
            "__SECTION_ID__", "__PLAYLIST_ID__", "__UNFORMATTED_ID__", "__LARGE_THUMBNAIL__"};

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;
    private MediaPlayer mPlayer;
    private final List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * Index of the item last passed to play, or -1 before any; skips count from it.
     */
    private int mCurrentIndex = -1;
    /**
     * Last state published; onPause acts only while it is playing.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        // Without this flag the compat controller rejects addQueueItem, the only way items reach
        // the queue.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        // A failure aborts service creation instead of leaving mNotificationManager null.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create the notification manager", e);
        }
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        releasePlayer();
        mSession.release();
        super.onDestroy();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The whole queue is listed as playable items whatever parentId is asked for.
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : mQueue) {
            items.add(new MediaBrowserCompat.MediaItem(item.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Out-of-range indexes do nothing, so skipping past either end keeps the current item; e.g.
     * with two items and mCurrentIndex 1, onSkipToNext calls play(2), which returns here.
     */
    private void play(int index) {
        if (index < 0 || index >= mQueue.size()) {
            return;
        }
        // Set before loading, so a failed load publishes the error with this item's metadata.
        mCurrentIndex = index;
        MediaDescriptionCompat description = mQueue.get(index).getDescription();
        // One player at a time: the old one is released before its replacement is built.
        releasePlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(this, description.getMediaUri());
            // prepare blocks; an IOException leaves no player, an error state and no notification.
            mPlayer.prepare();
        } catch (IOException e) {
            releasePlayer();
            updateSession(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        mPlayer.start();
        updateSession(PlaybackStateCompat.STATE_PLAYING);
        Bundle extras = description.getExtras();
        mNotificationManager.startNotification(extras.getString("__SECTION_ID__"),
                extras.getString("__PLAYLIST_ID__"));
    }

    /**
     * The action set is the same in every state, and the position is unknown when no player
     * exists, as after a failed load.
     */
    private void updateSession(int state) {
        mState = state;
        long position = mPlayer != null ? mPlayer.getCurrentPosition()
                : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(state, position, 1f)
                .build());
        // Nothing has been chosen yet, so there is no metadata to publish.
        if (mCurrentIndex < 0) {
            return;
        }
        MediaDescriptionCompat description = mQueue.get(mCurrentIndex).getDescription();
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                        description.getSubtitle());
        Bundle extras = description.getExtras();
        for (String key : METADATA_KEYS) {
            // A missing extras bundle or key becomes a null value.
            metadata.putString(key, extras == null ? null : extras.getString(key));
        }
        mSession.setMetadata(metadata.build());
    }

    /**
     * With reset the stopped player also returns to idle; the session and notification are updated
     * even when no player exists.
     */
    private void stop(boolean reset) {
        if (mPlayer != null) {
            mPlayer.stop();
            if (reset) {
                mPlayer.reset();
            }
        }
        updateSession(PlaybackStateCompat.STATE_STOPPED);
        mNotificationManager.stopNotification();
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // Each item's queue id is its position when added; duplicate media ids are kept, and
            // onPlayFromMediaId plays the first.
            mQueue.add(new MediaSessionCompat.QueueItem(description, mQueue.size()));
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            for (int i = 0; i < mQueue.size(); i++) {
                if (mQueue.get(i).getDescription().getMediaId().equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            // A pause while paused, stopped or in error is ignored.
            if (mPlayer != null && mState == PlaybackStateCompat.STATE_PLAYING) {
                mPlayer.pause();
                updateSession(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onSkipToNext() {
            // Before anything has played the index is -1, so next plays item 0.
            play(mCurrentIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            play(mCurrentIndex - 1);
        }

        @Override
        public void onStop() {
            stop(false);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Any other custom action is ignored.
            if (ACTION_RESET.equals(action)) {
                stop(true);
            }
        }
    }
}
