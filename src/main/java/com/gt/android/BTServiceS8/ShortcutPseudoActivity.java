/*
 * Activity with no UI of its own: a shortcut launches it with a playback action string, it
 * forwards that action to PlaybackService through startService, and then it finishes at once.
 * createIntent builds the launching intent with flags that start a fresh task.
 */
package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ShortcutPseudoActivity extends Activity
{
	public static Intent createIntent(Context context, String action)
	{
		// NEW_TASK with CLEAR_TASK replaces any existing task for this activity, and TASK_ON_HOME
		// puts the home screen behind it.
		return new Intent(context, ShortcutPseudoActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME).setAction(action);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final String action = getIntent().getAction();
		// A switch on a null string throws NullPointerException, so an intent with no action fails
		// here.
		switch (action)
		{
			case "com.gt.android.BTServiceS8.action.PLAY":
			case "com.gt.android.BTServiceS8.action.PAUSE":
			case "com.gt.android.BTServiceS8.action.TOGGLE_PLAYBACK":
			case "com.gt.android.BTServiceS8.action.TOGGLE_PLAYBACK_DELAYED":
			case "com.gt.android.BTServiceS8.action.NEXT_SONG":
			case "com.gt.android.BTServiceS8.action.NEXT_SONG_DELAYED":
			case "com.gt.android.BTServiceS8.action.NEXT_SONG_AUTOPLAY":
			case "com.gt.android.BTServiceS8.action.PREVIOUS_SONG":
			case "com.gt.android.BTServiceS8.action.PREVIOUS_SONG_AUTOPLAY":
			case "com.gt.android.BTServiceS8.CYCLE_SHUFFLE":
			case "com.gt.android.BTServiceS8.CYCLE_REPEAT":
			case "com.gt.android.BTServiceS8.action.STOP":
				Intent serviceIntent = new Intent(this, PlaybackService.class);
				serviceIntent.setAction(action);
				startService(serviceIntent);
				break;

			default:
				// An unknown action throws instead of being ignored, so finish is never reached
				// for it.
				throw new IllegalArgumentException("No such action: " + action);
		}
		
		finish();
	}
}
