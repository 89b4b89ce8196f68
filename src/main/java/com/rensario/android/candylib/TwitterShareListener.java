/*
 * Shares MessageActivity's message text as plain text with one specific app, by default the
 * Twitter client. If that package is absent, it shows a not-installed dialog instead.
 */
package com.rensario.android.candylib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

class TwitterShareListener implements View.OnClickListener {
	private MessageActivity activity;
	private String targetPackage;

	TwitterShareListener(MessageActivity act)  {
		this(act, "com.twitter.android");
	}
	// 他の共有先は送り先のパッケージだけが異なる
	TwitterShareListener(MessageActivity act, String target)  {
		activity = act;
		targetPackage = target;
	}
	@Override
	public final void onClick( final View unused)  {
        // Set before the install check, so packageName holds the last chosen target even when that
        // app is missing.
        activity.packageName = targetPackage;
		try {
			// Throws NameNotFoundException when the package is not installed, which leads to the
			// dialog instead of the share.
			activity.getPackageManager().getApplicationInfo( activity.packageName, PackageManager.GET_META_DATA );
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.messageText);
			sharingIntent.setPackage(activity.packageName);
			sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(sharingIntent);
		} catch (PackageManager.NameNotFoundException e) {
			MessageActivity.showAlertDialog(activity, activity.hostActivity,
					(String)activity.getText(R.string.share_not_installed_title), (String)activity.getText(R.string.share_not_installed_message));
		}
	}
}
