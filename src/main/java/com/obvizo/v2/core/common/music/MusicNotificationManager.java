/*
 * Keeps a media-style notification in step with the music service's media session, and turns the
 * notification's button broadcasts into transport-control calls. The constructor gets a controller
 * from the service's session token, if one exists, and builds the five button intents.
 * startNotification reads the controller's current metadata and state, builds the notification
 * with createNotification, registers the controller callback and this receiver, and puts the
 * service in the foreground. After that, the callback reposts the notification when the metadata
 * changes, and onReceive maps each button to pause, play, skip, stop or a reset action.
 * stopNotification undoes the registrations and removes the notification.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession.
 */
public class MusicNotificationManager extends BroadcastReceiver {
    /**
     * The same id is used for notify, startForeground and cancel, so a repost replaces the
     * foreground notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 103;

    /**
     * These action strings are put in the button broadcasts and matched by onReceive;
     * startNotification's filter lists the ones that can currently reach the receiver.
     */
    private static final String ACTION_PAUSE = "com.obvizo.sampleapp.pause";
    private static final String ACTION_PLAY = "com.obvizo.sampleapp.play";
    private static final String ACTION_STOP = "com.obvizo.sampleapp.stop";
    private static final String ACTION_PREV = "com.obvizo.sampleapp.prev";
    private static final String ACTION_NEXT = "com.obvizo.sampleapp.next";

    private MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    /**
     * mController and mTransportControls always come from the same token and are replaced together
     * in updateSessionToken.
     */
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private NotificationManagerCompat mNotificationManager;

    /**
     * All five intents use request code 100 but carry different actions, so the system keeps them
     * as distinct PendingIntents.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    /**
     * Set once a notification has been posted. It decides whether old registrations are removed,
     * whether a new controller gets the callback, and whether stopNotification does anything.
     */
    private boolean mNotificationDisplayed;

    /**
     * createNotification returns null until both mMetadata and mPlaybackState are set. The three
     * fields after them are rewritten from the metadata on every build.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Only the state is stored here; the notification is rebuilt on the next metadata
            // change or start call, not on a state change.
            mPlaybackState = state;
            // STATE_NONE and STATE_STOPPED both take the service out of foreground mode.
            if (state.getState() == PlaybackStateCompat.STATE_NONE ||
                    state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            // A null result, because metadata or state is missing, means nothing is posted.
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            // When the session goes away, the token is read again from the service; a
            // RemoteException is ignored.
            try {
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

    public MusicNotificationManager(MusicService service)
            throws RemoteException {
        mMusicService = service;
        // mNotificationDisplayed is still false here, so no callback is registered yet.
        // startNotification uses mController directly, so the service needs a token by then.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        int intentFlags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PAUSE).setPackage(pkg), intentFlags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PLAY).setPackage(pkg), intentFlags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_STOP).setPackage(pkg), intentFlags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PREV).setPackage(pkg), intentFlags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_NEXT).setPackage(pkg), intentFlags);

        // Clears every notification this app has posted before any new one appears.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId, String playlistId) {
        // A null id returns early and leaves the current notification and registrations as they
        // are.
        if (null == sectionId || null == playlistId) {
            return;
        }

        // A per-section setting can switch the notification player off completely.
        boolean disableNotificationPlayer = Settings.getGbsettingsSectionsDisablenotificationplayer(
                sectionId);
        if (disableNotificationPlayer) {
            return;
        }

        // Both values are read fresh, so the notification reflects the session now rather than the
        // callback's last delivery.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();
        // createNotification has just refreshed mPlaylistId and mIsLiveStream from the current
        // metadata, so the filter below registers the same stop-or-pause action the notification
        // offers. The receiver and callback are registered only on the first start or when the
        // playlist id differs, after the earlier ones are unregistered.
        if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) { // force to recreate the notification
            if (null != notification) {
                if (mNotificationDisplayed) {
                    // The old callback and receiver are removed first, so switching playlists
                    // leaves one registration of each.
                    mController.unregisterCallback(mCb);
                    try {
                        mMusicService.unregisterReceiver(this);
                    } catch (IllegalArgumentException ex) {
                        // ignore if the receiver is not registered.
                    }
                }
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);

                // A live stream offers stop in place of pause. Only that one of the two actions is
                // listened for, so the other broadcast never reaches onReceive.
                filter.addAction(mIsLiveStream ? ACTION_STOP : ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which matches
                // the package set on each button intent.
                ContextCompat.registerReceiver(mMusicService, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }

        if (null != notification) {
            // The flag is set on every successful build, even when registration was skipped
            // because the playlist is the same.
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * IMPORTANCE_LOW posts without sound. Creating a channel whose id already exists makes no
     * duplicate, so this can run on every build.
     */
    private String createNotificationChannel(String id, String name) {
        NotificationChannel notificationChannel = new NotificationChannel(id,
                name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager)
                GBApplication.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        return id;
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // The flag guard makes a second call, or a call before any start, do nothing.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            // cancel and unregister share one try; unregisterReceiver throws
            // IllegalArgumentException when this receiver is not registered.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Changes only the flag and registers or posts nothing, but it changes what startNotification,
     * stopNotification and updateSessionToken do next.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A broadcast with no action is ignored.
        if (null == action) {
            return;
        }
        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                // Play restarts from the current metadata's media id rather than calling play().
                // If Utils.isStringValid rejects the id, nothing is sent.
                String mediaId = mMetadata.getDescription().getMediaId();
                if (Utils.isStringValid(mediaId)) {
                    mTransportControls.playFromMediaId(mediaId, null);
                }
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_STOP:
                // mSectionId is the value from the last createNotification. The section setting
                // chooses between the custom reset action and a plain stop.
                boolean enableForceStop = Settings.getGbsettingsSectionsLivenobufferwhenstopped(
                        mSectionId);

                if (enableForceStop) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
        }
    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // The controller is replaced only when the token changes: from null to a token, or from
        // one token to a different one. The same token again does nothing. When a token becomes
        // null, the callback is removed and the token cleared, but the old controller and
        // transport controls stay.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(
                        mMusicService, mSessionToken);

                mTransportControls = mController.getTransportControls();
                // The callback is added only while a notification is showing; otherwise
                // startNotification registers it later.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        // The tap opens the splash activity with the deep link as its data.
        // FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already on top.
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private String createInternalLink(MediaDescriptionCompat description) {
        String mediaId = description.getMediaId();
        String unformattedMediaId = mMetadata.getString("__UNFORMATTED_ID__");
        // The link puts the description's media id in section and the unformatted id in item. For
        // example, "s1" and "42" give the scheme followed by "#!section=s1&item=42". If either is
        // empty, the data is an empty URI.
        if(!TextUtils.isEmpty(mediaId) && !TextUtils.isEmpty(unformattedMediaId)) {
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", mediaId, unformattedMediaId);
        }
        return "";
    }

    private Notification createNotification() {
        // Both values are required; callers treat the null result as a reason not to post.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }
        SettingsConstants.ModuleType type;
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" before the settings
        // lookup, and the live flag depends on that lookup.
        type = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId));
        mIsLiveStream = (type == SettingsConstants.ModuleType.LIVE);
        // Channels exist only from API 26; older versions use the bare id.
        String channelId = Utils.hasOreo_API26() ? createNotificationChannel("media_channel", "gb_media_channel") : "media_channel";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, channelId);
        // The index of play/pause among the actions. It is 0 without a previous button and 1 after
        // one, and it is the only action shown in compact view.
        int playPauseButtonPosition = 0;

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);

            // If there is a "skip to previous" button, the play/pause button will
            // be the second one. We need to keep track of it, because the MediaStyle notification
            // requires to specify the index of the buttons (actions) that should be visible
            // when in compact view.
            playPauseButtonPosition = 1;
        }

        // This action is always added, so the compact-view index always points at an existing
        // action.
        addPlayPauseAction(notificationBuilder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        MediaDescriptionCompat description = mMetadata.getDescription();
        Bitmap art = null;
        // The large icon is the cached image for the thumbnail URL. If the URL is set but the
        // cache returns null, it is the audio-track drawable. With no URL, it is the app icon.
        String thumbnailUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (null != thumbnailUrl && !thumbnailUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(thumbnailUrl);
            if (null == art) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            art = BitmapFactory.decodeResource(mMusicService.getResources(),
                    R.drawable.icon);
        }

        notificationBuilder.setColorized(true);

        // The MediaStyle cancel button sends a media-key stop through createActionIntent. This is
        // separate from the stop and pause action buttons.
        notificationBuilder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(playPauseButtonPosition)
                        .setMediaSession(mSessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // setNotificationPlaybackState turns the chronometer off again whenever playback is not
        // running.
        if (!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    /**
     * The cancel button broadcasts a KEYCODE_MEDIA_STOP key-down event to this package, using
     * request code 0.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // The cancel button broadcasts a media stop key-down event to this package.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // While playing, the button pauses, or stops with a stop icon for live streams. In any
        // other state it plays from the media id.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // The start time is set back by the playback position. For example, a position of 30000 ms
        // gives a time 30 seconds before now, so the chronometer shows 0:30. A negative position
        // is treated as not playing.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);

            if (!mIsLiveStream) {
                builder
                        .setUsesChronometer(true);
            }
        } else {
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
