package com.rensario.android.candylib;

final class MessageOptionTwoListener extends TwitterShareListener {
	MessageOptionTwoListener(MessageActivity act)  {
		super(act, "jp.naver.line.android");
	}
}
