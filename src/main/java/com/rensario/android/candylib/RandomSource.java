package com.rensario.android.candylib;

import java.util.Random;

// 盤面生成とスロット補充に使う乱数
final class RandomSource {
	private static final Random random = new Random();

	// 0 以上 bound 未満
	static int nextInt(int bound) {
		return random.nextInt(bound);
	}
}
