/*
 * Click listener that finishes the MessageActivity given to its constructor, whichever view was
 * clicked.
 */
package com.rensario.android.candylib;

import android.view.View;

final class CloseActivityListener implements View.OnClickListener {
	private MessageActivity activity;

	CloseActivityListener(MessageActivity act)  {
		activity = act;
	}
	@Override
	public final void onClick( final View unused)  {
		activity.finish();
	}
}
