package com.rensario.android.candylib;

final class MessageOptionSixListener extends TwitterShareListener {
	MessageOptionSixListener(MessageActivity act)  {
		super(act, "org.telegram.messenger");
	}
}
