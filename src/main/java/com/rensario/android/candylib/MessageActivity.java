package com.rensario.android.candylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.internal.ic;

public class MessageActivity extends Activity {
	Activity hostActivity;
	String packageName = "com.example.android";
	String messageText;
	private TextView messageView;

	// 確認ダイアログを表示
	static void showAlertDialog(MessageActivity activity, Activity owner, String title, String message) {
		AlertDialog.Builder dialog;
		dialog = new AlertDialog.Builder(owner);
		dialog.setTitle(title);
		dialog.setIcon(ic.h);
		dialog.setMessage(message);
		dialog.setPositiveButton((String)activity.getText(ic.bR),
							new DialogPositiveListener(activity));
		dialog.setNegativeButton((String)activity.getText(ic.bJ),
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
        setContentView(ic.A);

        // 表示テキスト
        messageView = (TextView) findViewById(ic.z);
        // 表示
        messageText = (String) getText(ic.bj) + " / " +
            (String) getText(ic.bK) + JapanLib.o + "\n";
        messageView.setText( messageText );

        // ボタンのイベント制御をセット
        findViewById( ic.q ).setOnClickListener(new MessageOptionOneListener(this));
        findViewById( ic.r ).setOnClickListener(new MessageOptionTwoListener(this));
        findViewById( ic.s ).setOnClickListener(new MessageOptionThreeListener(this));
        findViewById( ic.t ).setOnClickListener(new MessageOptionFourListener(this));
        findViewById( ic.u ).setOnClickListener(new MessageOptionFiveListener(this));
        findViewById( ic.v ).setOnClickListener(new MessageOptionSixListener(this));
        findViewById( ic.w ).setOnClickListener(new MessageOptionSevenListener(this));
        findViewById( ic.x ).setOnClickListener(new TwitterShareListener(this));
        findViewById( ic.y ).setOnClickListener(new CloseActivityListener(this));
    }
}
