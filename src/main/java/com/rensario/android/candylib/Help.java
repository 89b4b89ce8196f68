/*
 * Help screen that sends the volume keys to the music stream, then renders the help_text string
 * resource as HTML into a TextView, with HelpImageGetter supplying images for its img tags.
 */
package com.rensario.android.candylib;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class Help extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// AudioManagerのボリュームコントロールストリームを取得オーディオの帯域を設定
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC );
		
		setContentView(R.layout.help);
		
        TextView descriptionView = (TextView)findViewById(R.id.help_text);
        descriptionView.setText(Html.fromHtml(
                (String)getText(R.string.help_text), new HelpImageGetter(this), null));
	}
}
