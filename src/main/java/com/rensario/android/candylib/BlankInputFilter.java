/*
 * Rejects an insertion containing any character outside -*+_!?, digits and ASCII letters by
 * replacing the whole insertion with nothing.
 */
package com.rensario.android.candylib;

import android.text.InputFilter;
import android.text.Spanned;

public final class BlankInputFilter implements InputFilter {
	@Override
	public final CharSequence filter(CharSequence src, int start, int stop, Spanned orig, int start2, int stop2) {
		CharSequence newsrc;
		if ( !src.toString().matches("[-*+_!0-9?a-zA-Z]*") )  {
			newsrc = "";
		} else {
			newsrc = src;
		}
		return newsrc;
	}
}
