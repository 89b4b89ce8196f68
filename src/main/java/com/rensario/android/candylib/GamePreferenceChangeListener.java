package com.rensario.android.candylib;

import android.preference.Preference;

// 選んだゲームの名前をリストの概要に表示する
final class GamePreferenceChangeListener implements Preference.OnPreferenceChangeListener {
	GamePreferenceChangeListener(Setting act) {
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		preference.setSummary(Setting.gameNames[Setting.gameIndexFromKey((String) newValue)]);
		return true;
	}
}
