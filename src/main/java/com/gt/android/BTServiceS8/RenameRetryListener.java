/*
 * Reopens the rename dialog for the same bank after an empty name was rejected.
 */
package com.gt.android.BTServiceS8;

import android.content.DialogInterface;

class RenameRetryListener implements DialogInterface.OnClickListener {
	final RenameClickListener owner;
	
	RenameRetryListener(RenameClickListener owner) 
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		owner.activity.showRenameDialog(owner.bank);
	}
}
