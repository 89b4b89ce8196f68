package com.rensario.android.candylib;

final class MessageOptionFourListener extends TwitterShareListener {
	MessageOptionFourListener(MessageActivity act)  {
		super(act, "com.google.android.apps.messaging");
	}
}
