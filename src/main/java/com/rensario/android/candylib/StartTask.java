package com.rensario.android.candylib;

import android.view.View;

// 読み込みの 5 秒後に読み込み表示を終え、盤面にキー入力を渡す
final class StartTask implements Runnable {
	private CandyBoardView boardView;

	StartTask(CandyBoardView view) {
		boardView = view;
	}

	@Override
	public final void run() {
		JapanLib.progressBar.setVisibility(View.GONE);
		boardView.requestFocus();
	}
}
