/*
 * The Session shadow records each new MediaSession under its token in a shared map. The Controller
 * shadow looks up its token when built and joins that session's list, so metadata set on the
 * session is copied to each listed controller and announced to its callbacks. Controls sends
 * transport calls from a controller back into its session's dispatch methods. A controller links
 * only if its session was built first.
 */
package org.evbelix.adhans;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.*;
import android.media.session.MediaSessionManager.RemoteUserInfo;

import java.util.*;

import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric joins no media sessions and controllers: these shadows do, by token. */
public class SessionRouting {
    /**
     * Keys compare by identity, so a controller finds its session only when given the very Token
     * object that session returned.
     */
    private static final Map<MediaSession.Token, Session> SESSIONS = new IdentityHashMap<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession session;
        private final List<Controller> controllers = new ArrayList<>();

        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Registered after the real constructor has run, when the session's token exists.
            SESSIONS.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Replaces the shadow's own setMetadata: each linked controller stores the metadata
            // and fires onMetadataChanged on its callbacks, on the calling thread.
            for (Controller controller : controllers) {
                controller.setMetadata(metadata);
                for (MediaController.Callback callback : controller.getCallbacks())
                    callback.onMetadataChanged(metadata);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        private Session session;

        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            session = SESSIONS.get(token);
            // A token from no shadowed session leaves the controller unlinked, and the transport
            // calls below need a linked session.
            if (session != null)
                session.controllers.add(this);
        }
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class Controls {
        @RealObject private Object controls;

        @Implementation protected void play() { dispatch("Play"); }
        @Implementation protected void pause() { dispatch("Pause"); }
        @Implementation protected void skipToNext() { dispatch("Next"); }
        @Implementation protected void skipToPrevious() { dispatch("Previous"); }

        private void dispatch(String action) {
            // this$0 is the MediaController that encloses this TransportControls instance; its
            // shadow holds the linked session.
            Controller controller = Shadow.extract(ReflectionHelpers.getField(controls, "this$0"));
            // Calls the session's hidden dispatch method for the action, so play() becomes
            // dispatchPlay, with a caller identity from this package.
            ReflectionHelpers.callInstanceMethod(controller.session.session, "dispatch" + action,
                    ReflectionHelpers.ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("org.evbelix.adhans", 0, 0)));
        }
    }
}
