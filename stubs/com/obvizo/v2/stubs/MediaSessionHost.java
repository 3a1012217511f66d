// Stand-in for Android's media session service, which Robolectric leaves out: Robolectric shadows
// that relay what a MediaSession publishes to the MediaControllers made from its token, and the
// controllers' commands back to the session's callback. Registered in robolectric.properties.
package com.obvizo.v2.stubs;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class MediaSessionHost {
    private static final Map<MediaSession.Token, ShadowSession> sSessions = new HashMap<>();

    private static ShadowSession sessionOf(MediaController controller) {
        return sSessions.get(controller.getSessionToken());
    }

    @Implements(MediaSession.class)
    public static class ShadowSession {
        @RealObject
        private MediaSession mRealSession;
        private MediaSession.Callback mCallback;
        private Handler mHandler;
        private int mFlags;
        private MediaMetadata mMetadata;
        private final Map<MediaController.Callback, Handler> mControllerCallbacks =
                new LinkedHashMap<>();

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            mCallback = callback;
            // A null handler means the main looper in this stub, whereas the platform posts to the
            // calling thread's looper.
            mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
            sSessions.put(mRealSession.getSessionToken(), this);
        }

        @Implementation
        protected void setFlags(int flags) {
            mFlags = flags;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            toControllers(callback -> callback.onMetadataChanged(metadata));
        }

        @Implementation
        protected void release() {
            sSessions.remove(mRealSession.getSessionToken());
            toControllers(MediaController.Callback::onSessionDestroyed);
        }

        private void toControllers(Consumer<MediaController.Callback> call) {
            mControllerCallbacks.forEach((callback, handler) -> handler.post(() -> {
                if (mControllerCallbacks.containsKey(callback)) {
                    call.accept(callback);
                }
            }));
        }

    }

    @Implements(MediaController.class)
    public static class ShadowController {
        @RealObject
        private MediaController mRealController;

        @Implementation
        protected MediaMetadata getMetadata() {
            ShadowSession session = sessionOf(mRealController);
            return session == null ? null : session.mMetadata;
        }

        @Implementation
        protected long getFlags() {
            ShadowSession session = sessionOf(mRealController);
            return session == null ? 0 : session.mFlags;
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            ShadowSession session = sessionOf(mRealController);
            if (session != null) {
                session.mControllerCallbacks.put(callback,
                        handler != null ? handler : new Handler(Looper.getMainLooper()));
            }
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            ShadowSession session = sessionOf(mRealController);
            if (session != null) {
                session.mControllerCallbacks.remove(callback);
            }
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            toSession(mRealController, callback -> callback.onCommand(command, args, cb));
        }
    }

    private static void toSession(MediaController controller, Consumer<MediaSession.Callback> call) {
        ShadowSession session = sessionOf(controller);
        if (session != null && session.mCallback != null) {
            MediaSession.Callback callback = session.mCallback;
            session.mHandler.post(() -> call.accept(callback));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class ShadowTransportControls {
        @RealObject
        private MediaController.TransportControls mRealControls;

        private void toSession(Consumer<MediaSession.Callback> call) {
            MediaSessionHost.toSession(ReflectionHelpers.getField(mRealControls, "this$0"), call);
        }

        @Implementation
        protected void pause() {
            toSession(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            toSession(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            toSession(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            toSession(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            toSession(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            toSession(callback -> callback.onCustomAction(action, args));
        }
    }
}
