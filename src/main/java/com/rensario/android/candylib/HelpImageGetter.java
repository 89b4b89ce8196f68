package com.rensario.android.candylib;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

// ヘルプ文の <img src="名前"> にその名前のドローアブルを返す
final class HelpImageGetter implements Html.ImageGetter {
	private Help activity;

	HelpImageGetter(Help act) {
		activity = act;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final Drawable getDrawable(String source) {
		Resources resources = activity.getResources();
		Drawable drawable = resources.getDrawable(resources.getIdentifier(source, "drawable", activity.getPackageName()));
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}
