package com.rensario.android.candylib;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

// 「はい」：未インストールのアプリのストアページを開く
final class DialogPositiveListener implements DialogInterface.OnClickListener {
	private MessageActivity activity;

	DialogPositiveListener(MessageActivity act) {
		activity = act;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
