package com.rensario.android.candylib;

final class MessageOptionSevenListener extends TwitterShareListener {
	MessageOptionSevenListener(MessageActivity act)  {
		super(act, "com.google.android.keep");
	}
}
