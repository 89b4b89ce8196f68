/*
 * Preference screen for difficulty and two on/off toggles, whose values are copied into JapanLib's
 * static fields when the screen is destroyed. onCreate records the difficulty index and the
 * rotation setting as they were on entry, and shows the current difficulty name as an enlarged,
 * level-coloured summary. onDestroy compares the stored values with those snapshots and raises
 * JapanLib's orientation-changed and reset flags only when something changed.
 */
package com.rensario.android.candylib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

public class Setting extends PreferenceActivity {
	/**
	 * Difficulty index (1 to 5) read on entry and compared against the saved value in onDestroy.
	 */
	private int selectedGame;
	/**
	 * followRotation as it was when the screen opened.
	 */
	private static int savedToggleSetting;
	private Preference.OnPreferenceChangeListener changeListener = new GamePreferenceChangeListener(this);

	/**
	 * Index 0 is a blank placeholder, so the 1-based game indexes can be used directly.
	 */
	static String[] gameNames;

	public final static int gameIndexFromKey(String key)  {
		// Any key not listed, like "game01", maps to 1. For example, "game04" gives 4 and "game9"
		// gives 1.
		int idx = 1;
		if ( key.equals("game01") )  {
		} else if ( key.equals("game02") )  {
			idx = 2;
		} else if ( key.equals("game03") )  {
			idx = 3;
		} else if ( key.equals("game04") )  {
			idx = 4;
		} else if ( key.equals("game05") )  {
			idx = 5;
		}
		return idx;
	}

	public static String getStringPreference(final Context context, final String key, final String defaultValue) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(key, defaultValue);
	}

	public static boolean getBooleanPreference(final Context context, final String key, final boolean defaultValue) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(key, defaultValue);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameNames = new String[] {
			" ",
			(String)getText(R.string.difficulty_1),
			(String)getText(R.string.difficulty_2),
			(String)getText(R.string.difficulty_3),
			(String)getText(R.string.difficulty_4),
			(String)getText(R.string.difficulty_5) };
		// AudioManagerのボリュームコントロールストリームを取得オーディオの帯域を設定
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC );
		selectedGame = gameIndexFromKey(getStringPreference(this, "game_preference", "game01"));
		savedToggleSetting = JapanLib.followRotation;
		addPreferencesFromResource(R.xml.preferences);
		SpannableString summary = new SpannableString(gameNames[selectedGame]);
		// The summary is drawn at twice the normal size and coloured by level: gray, white,
		// yellow, green and red for 1 to 5.
		summary.setSpan(new RelativeSizeSpan(2f), 0, summary.length(), 0);
		if ( selectedGame == 1 )  {
			summary.setSpan(new ForegroundColorSpan(Color.GRAY), 0, summary.length(), 0);
		}
		if ( selectedGame == 2 )  {
			summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
		}
		if ( selectedGame == 3 )  {
			summary.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, summary.length(), 0);
		}
		if ( selectedGame == 4 )  {
			summary.setSpan(new ForegroundColorSpan(Color.GREEN), 0, summary.length(), 0);
		}
		if ( selectedGame == 5 )  {
			summary.setSpan(new ForegroundColorSpan(Color.RED), 0, summary.length(), 0);
		}
		getPreferenceManager().findPreference("game_preference").setSummary(summary);
		ListPreference gamePreference = (ListPreference) findPreference("game_preference");
		gamePreference.setOnPreferenceChangeListener(changeListener);
	}

	@Override
	protected void onDestroy()  {
	    super.onDestroy();
		// トグル設定１をJapanLibに伝達
		if ( Setting.getBooleanPreference(this, "toggle_preference", true) )  {
			JapanLib.soundEnabled = 1;
		} else {
			JapanLib.soundEnabled = 0;
		}
		// トグル設定２をJapanLibに伝達
		if ( Setting.getBooleanPreference(this, "toggle_preference2", true) )  {
			JapanLib.followRotation = 1;
		} else {
			JapanLib.followRotation = 0;
		}
		// トグル設定２が変わった場合はJapanLibの状態を更新
		if ( savedToggleSetting != JapanLib.followRotation )  {
			if ( JapanLib.followRotation == 0 )  {
				if ( JapanLib.currentOrientation != 0 )  {
					JapanLib.orientationChanged = 1;
				}
				JapanLib.currentOrientation = 0;
			} else {
				if ( JapanLib.currentOrientation != JapanLib.deviceOrientation )  {
					JapanLib.currentOrientation = JapanLib.deviceOrientation;
					JapanLib.orientationChanged = 1;
				}
			}
		}
		// ゲーム選択設定をJapanLibに伝達
		JapanLib.difficultyLevel = gameIndexFromKey(getStringPreference(this, "game_preference", "game01"));
		// Leaving with a difficulty different from the one on entry requests a reset, while
		// keeping the same level does not.
		if ( selectedGame != JapanLib.difficultyLevel )  {
			JapanLib.resetRequested = 1;
		}
	}
}
