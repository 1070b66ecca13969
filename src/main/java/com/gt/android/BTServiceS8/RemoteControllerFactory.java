/*
 * Picks the remote-control implementation by API level: MediaSessionController on Lollipop and
 * newer, LegacyRemoteController below it. Both sit behind the RemoteController interface, so
 * callers use the same register, update, reset and unregister calls either way.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.os.Build;

public class RemoteControllerFactory {
    public RemoteControllerFactory() {
        super();
    }

    public RemoteController createController(Context context) {
        RemoteController controller;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            controller = new MediaSessionController(context);
        } else {
            controller = new LegacyRemoteController(context);
        }
        return controller;
    }

    public interface RemoteController {
        /**
         * In both implementations bit 0 of state means playing, and bitmap lets a cover show while
         * paused.
         */
        void update(MediaTrack track, int state, boolean bitmap);

        void reset();

        void register();

        void unregister();
    }

}
