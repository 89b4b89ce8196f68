package com.rensario.android.candylib;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.google.android.gms.internal.ic;

public class Help extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// AudioManagerのボリュームコントロールストリームを取得オーディオの帯域を設定
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC );
		
		setContentView(ic.C);
		
        TextView descriptionView = (TextView)findViewById(ic.p);
        descriptionView.setText(Html.fromHtml(
                (String)getText(ic.bq), new HelpImageGetter(this), null));
	}
}
