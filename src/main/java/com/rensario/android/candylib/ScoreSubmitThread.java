package com.rensario.android.candylib;

import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// スコアサーバーへイニシャルとスコアを送り、返答を Score に渡す
final class ScoreSubmitThread extends Thread {
	private Score activity;

	ScoreSubmitThread(Score act) {
		activity = act;
	}

	@Override
	public final void run() {
		// サーバーのアドレスは設定 score_server、なければ既定値
		String address = PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("score_server", (String) activity.getText(R.string.score_server_default));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String body = "initials=" + URLEncoder.encode(JapanLib.initials, "UTF-8")
					+ "&score=" + URLEncoder.encode(JapanLib.scoreToSend, "UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )  {
				throw new IOException("score server answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for ( int count = in.read(buffer) ; count > 0 ; count = in.read(buffer) )  {
				answer.write(buffer, 0, count);
			}
			in.close();
			connection.disconnect();
			activity.resultText = answer.toString("UTF-8").trim();
			activity.resultStatus = 0;
		} catch (IOException error) {
			activity.resultText = (String) activity.getText(R.string.score_error);
			activity.resultStatus = 2;
		}
	}
}
