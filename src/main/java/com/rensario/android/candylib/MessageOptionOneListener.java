package com.rensario.android.candylib;

final class MessageOptionOneListener extends TwitterShareListener {
	MessageOptionOneListener(MessageActivity act)  {
		super(act, "com.facebook.katana");
	}
}
