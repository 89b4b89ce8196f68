/*
 * Shows the app name and the score from JapanLib, and lets the user send that text to one of
 * several sharing targets or close the screen. onCreate builds messageText once and wires nine
 * buttons to their listeners. Share listeners read messageText, packageName and hostActivity back
 * from this activity. showAlertDialog is the yes/no prompt that TwitterShareListener raises when
 * its target app is missing.
 */
package com.rensario.android.candylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

public class MessageActivity extends Activity {
	/**
	 * Set to this in onCreate, and used as the window owner for dialogs that listeners raise.
	 */
	Activity hostActivity;
	/**
	 * Replaced by the share listener with its target package on each click.
	 */
	String packageName = "com.example.android";
	String messageText;
	private TextView messageView;

	// 確認ダイアログを表示
	static void showAlertDialog(MessageActivity activity, Activity owner, String title, String message) {
		AlertDialog.Builder dialog;
		// The dialog is built on owner, but its button labels come from activity. Because it is
		// not cancelable, the back key does not close it, so one of the two buttons must be
		// pressed.
		dialog = new AlertDialog.Builder(owner);
		dialog.setTitle(title);
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage(message);
		dialog.setPositiveButton((String)activity.getText(R.string.yes),
							new DialogPositiveListener(activity));
		dialog.setNegativeButton((String)activity.getText(R.string.no),
							new DialogNegativeListener(activity));
		dialog.setCancelable(false);
		dialog.create();
		dialog.show();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // メインは本アクティビティ
        hostActivity = this;

        // コンテンツビューをセット
        setContentView(R.layout.message);

        // 表示テキスト
        messageView = (TextView) findViewById(R.id.message_text);
        // 表示
        messageText = (String) getText(R.string.app_name) + " / " +
            (String) getText(R.string.score_label) + JapanLib.scoreToShare + "\n";
        // messageText is built once here and reused by every later share click. For example, a
        // shared score of 1200 gives the app name, " / ", the score label, 1200 and a trailing
        // newline.
        messageView.setText( messageText );

        // ボタンのイベント制御をセット
        findViewById( R.id.share_option1 ).setOnClickListener(new MessageOptionOneListener(this));
        findViewById( R.id.share_option2 ).setOnClickListener(new MessageOptionTwoListener(this));
        findViewById( R.id.share_option3 ).setOnClickListener(new MessageOptionThreeListener(this));
        findViewById( R.id.share_option4 ).setOnClickListener(new MessageOptionFourListener(this));
        findViewById( R.id.share_option5 ).setOnClickListener(new MessageOptionFiveListener(this));
        findViewById( R.id.share_option6 ).setOnClickListener(new MessageOptionSixListener(this));
        findViewById( R.id.share_option7 ).setOnClickListener(new MessageOptionSevenListener(this));
        findViewById( R.id.share_twitter ).setOnClickListener(new TwitterShareListener(this));
        findViewById( R.id.share_close ).setOnClickListener(new CloseActivityListener(this));
    }
}
