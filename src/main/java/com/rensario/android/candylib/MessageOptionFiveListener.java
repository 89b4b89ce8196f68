package com.rensario.android.candylib;

final class MessageOptionFiveListener extends TwitterShareListener {
	MessageOptionFiveListener(MessageActivity act)  {
		super(act, "com.whatsapp");
	}
}
