package com.rensario.android.candylib;

import android.content.DialogInterface;

// 「いいえ」：ダイアログを閉じる
final class DialogNegativeListener implements DialogInterface.OnClickListener {
	DialogNegativeListener(MessageActivity act) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
