package com.rensario.android.candylib;

import android.view.View;

// 読み込みの 5 秒後に読み込み表示を終える
final class StartTask implements Runnable {
	StartTask(CandyBoardView view) {
	}

	@Override
	public final void run() {
		JapanLib.progressBar.setVisibility(View.GONE);
	}
}
