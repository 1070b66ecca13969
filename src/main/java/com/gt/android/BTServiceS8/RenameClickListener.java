/*
 * Handles the OK button of the rename dialog. A non-empty name is written to the given EqBank,
 * which is then marked premium-modified and saved through its own short-lived PresetDatabase. An
 * empty name instead opens an alert whose OK button reopens the rename dialog through
 * RenameRetryListener.
 */
package com.gt.android.BTServiceS8;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import audio.eq.parametric.model.bank.EqBank;

class RenameClickListener implements DialogInterface.OnClickListener 
{
	final PresetActivity activity;
	final View dialogView;
	final EqBank bank;

	RenameClickListener(PresetActivity activity, View dialogView, EqBank bank) 
	{
		this.activity = activity;
		this.dialogView = dialogView;
		this.bank = bank;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		EditText dialogEdit = (EditText) dialogView.findViewById(R.id.dialog_edit);
		String newName = dialogEdit.getText().toString();
		if (newName.length() > 0) 
		{
			bank.setName(newName);
			bank.setPremiumModified(true);
			// Opens and closes a separate connection just for this one update.
			PresetDatabase presetDb = new PresetDatabase(activity);
			presetDb.open();
			presetDb.updatePreset(bank);
			presetDb.close();
		} 
		else 
		{
			new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.popupRenamePresetTitle))
					.setMessage(activity.getString(R.string.popupRenamePresetMessage))
					.setPositiveButton(activity.getString(android.R.string.ok), new RenameRetryListener(this))
					.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{}} )
					.create().show();
		}
	}
}
