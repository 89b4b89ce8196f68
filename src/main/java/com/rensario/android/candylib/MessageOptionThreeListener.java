package com.rensario.android.candylib;

final class MessageOptionThreeListener extends TwitterShareListener {
	MessageOptionThreeListener(MessageActivity act)  {
		super(act, "com.google.android.gm");
	}
}
