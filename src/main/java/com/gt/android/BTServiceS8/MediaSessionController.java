/*
 * Publishes playback state and track metadata through a MediaSession on Lollipop and later, and
 * turns the session's transport callbacks into media key events for MediaButtonReceiver.
 * register() replaces any earlier session, installs the callbacks and the media-button
 * PendingIntent. update() then pushes metadata and state and makes the session active, and
 * unregister() deactivates and releases it. The lock-screen cover setting is read once and cached
 * until reset().
 */
package com.gt.android.BTServiceS8;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionController implements RemoteControllerFactory.RemoteController {
    private Context context;
    private MediaSession session;
    /**
     * Cached "cover_on_lockscreen" preference: -1 means not yet read, 1 shows covers, 0 hides
     * them.
     */
    private int coverOnLockscreen = -1;

    public MediaSessionController(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void reset() {
        coverOnLockscreen = -1;
    }

    @Override
    public void update(MediaTrack track, int state, boolean bitmap) {
        final MediaSession currentSession = session;
        // No session exists before register(), after unregister(), or when media buttons were
        // disabled at register time.
        if (currentSession == null) {
            return;
        }

        // bit 0 of the state marks running playback
        boolean playing = (state & 1) != 0;

        if (coverOnLockscreen == -1) {
            SharedPreferences settings = PlaybackService.getSettings(context);
            coverOnLockscreen = settings.getBoolean("cover_on_lockscreen", true) ? 1 : 0;
        }

        // With a null track the earlier metadata stays and only the playback state changes.
        if (track != null) {

            Bitmap cover = null;
            // The cover is loaded only when the setting allows it and playback runs or the caller
            // sets the bitmap flag; otherwise the metadata has a null album art bitmap.
            if (coverOnLockscreen == 1 && (playing || bitmap)) {
                cover = track.getThumbnail(context);
            }

            final MediaMetadata metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artistName)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, track.albumName)
                    .putString(MediaMetadata.METADATA_KEY_TITLE, track.title)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, track.duration)
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover)
                    .build();
            currentSession.setMetadata(metadata);
        }

        final int playbackState = playing ? PlaybackState.STATE_PLAYING
                : PlaybackState.STATE_PAUSED;
        // The position is reported as unknown, with playback speed 1.
        final PlaybackState stateUpdate = new PlaybackState.Builder()
                .setState(playbackState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT)
                .build();

        currentSession.setPlaybackState(stateUpdate);
        // The session is first activated here, by the first update after register().
        session.setActive(true);
    }

    @Override
    public void register() {
        unregister();

        if (!MediaButtonReceiver.isMediaButtonEnabled(context))
            return;

        session = new MediaSession(context, "Vanilla Music");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                // Each callback creates a single ACTION_DOWN key event with the matching media
                // keycode and passes it to MediaButtonReceiver.handleKeyEvent.
                MediaButtonReceiver.handleKeyEvent(context, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_MEDIA_PAUSE));
            }

            @Override
            public void onPlay() {
                MediaButtonReceiver.handleKeyEvent(context, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_MEDIA_PLAY));
            }

            @Override
            public void onSkipToNext() {
                MediaButtonReceiver.handleKeyEvent(context, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_MEDIA_NEXT));
            }

            @Override
            public void onSkipToPrevious() {
                MediaButtonReceiver.handleKeyEvent(context, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS));
            }

            @Override
            public void onStop() {
                MediaButtonReceiver.handleKeyEvent(context, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_MEDIA_STOP));
            }
        });
        
        // The intent carries no action, only the explicit receiver component; request code 0 and
        // no flags.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        
        session.setMediaButtonReceiver(pIntent);
        // These flags ask the system to deliver both media buttons and transport controls to this
        // session.
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    @Override
    public void unregister() {
        if (session != null) {
            // The session is deactivated before release, and the null field makes later updates
            // return early.
            session.setActive(false);
            session.release();
            session = null;
        }
    }
}
