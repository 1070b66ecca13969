/*
 * Publishes playback state and track metadata to the pre-Lollipop lock-screen remote control
 * through a RemoteControlClient tied to the media-button receiver. register() first tears down any
 * earlier client, then registers both the receiver and a new client with AudioManager. update()
 * does nothing until that has happened, and again after unregister() clears the client. The
 * lock-screen cover setting is read from preferences once and cached until reset() marks it stale.
 */
package com.gt.android.BTServiceS8;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

public class LegacyRemoteController implements RemoteControllerFactory.RemoteController {
    private Context context;
    private RemoteControlClient remoteClient;
    /**
     * Cached "cover_on_lockscreen" preference: -1 means not yet read, 1 shows covers, 0 hides
     * them; reset() sets it back to -1 so the next update rereads it.
     */
    private int coverOnLockscreen = -1;

    public LegacyRemoteController(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void reset() {
        coverOnLockscreen = -1;
    }

    @Override
    public void update(MediaTrack track, int state, boolean bitmap) {
        // No client exists before register(), after unregister(), or when media buttons were
        // disabled at register time.
        if (remoteClient == null)
            return;

        // bit 0 of the state marks running playback
        boolean playing = (state & 1) != 0;

        if (coverOnLockscreen == -1) {
            SharedPreferences settings = PlaybackService.getSettings(context);
            coverOnLockscreen = settings.getBoolean("cover_on_lockscreen",
                    true) ? 1 : 0;
        }

        remoteClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING
                : RemoteControlClient.PLAYSTATE_PAUSED);

        // Passing true starts from empty metadata, so a track without artist or album name ends up
        // with no title or artwork once apply() runs.
        RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true);
        if (track != null
                && (track.artistName != null && track.albumName != null)) {
            String line;
            // Example: artist "A" and album "" give "A"; artist "" and album "B" give "B"; both
            // empty give "" because the second check overwrites the first.
            line = track.artistName + " - " + track.albumName;
            if (track.artistName.length() == 0) {
                line = track.albumName;
            }
            if (track.albumName.length() == 0) {
                line = track.artistName;
            }
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    line);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                    track.title);

            Bitmap cover = track.getThumbnail(context);
            // Artwork needs a cover, the setting turned on, and either running playback or the
            // caller's bitmap flag; the client then gets an RGB_565 copy rather than the track's
            // own bitmap.
            if (cover != null && coverOnLockscreen == 1 && (playing || bitmap)) {
                cover = cover.copy(Bitmap.Config.RGB_565, false);
            } else {
                // Otherwise a blank 16x16 bitmap replaces whatever artwork was shown before.
                cover = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            }
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, cover);

        }

        editor.apply();
    }

    @Override
    public void register() {
        // Unregistering first keeps repeated register calls from leaving an earlier client or
        // receiver registered.
        unregister();

        if (!MediaButtonReceiver.isMediaButtonEnabled(context))
            return;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
        
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
        // The media-button broadcast targets MediaButtonReceiver explicitly, with request code 0
        // and no flags.
        PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        
        RemoteControlClient client = new RemoteControlClient(mediaButtonIntent);
        
        // These flags select which transport buttons the lock screen offers.
        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;

        client.setTransportControlFlags(flags);
        audioManager.registerRemoteControlClient(client);
        this.remoteClient = client;
    }

    @Override
    public void unregister() {
        if (remoteClient != null) {
            AudioManager audioManager = 
            		(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
            audioManager.unregisterRemoteControlClient(remoteClient);
            // Clearing the field makes later update calls return early.
            this.remoteClient = null;
        }
    }
}
