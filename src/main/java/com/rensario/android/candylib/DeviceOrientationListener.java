package com.rensario.android.candylib;

import android.content.Context;
import android.view.OrientationEventListener;

// 端末の向き：JapanLib.deviceOrientation は 0 が縦、1 が横。回転追従が有効なら盤面の向きも切り替える
final class DeviceOrientationListener extends OrientationEventListener {
	DeviceOrientationListener(Context context) {
		super(context);
	}

	@Override
	public final void onOrientationChanged(int degrees) {
		if ( degrees == ORIENTATION_UNKNOWN )  {
			return;
		}
		int turned = 0;
		if ( (degrees > 45 && degrees < 135) || (degrees > 225 && degrees < 315) )  {
			turned = 1;
		}
		if ( turned == JapanLib.deviceOrientation )  {
			return;
		}
		JapanLib.deviceOrientation = turned;
		// 設定画面でトグルが変わった場合と同じ規則
		if ( JapanLib.followRotation == 1 && JapanLib.currentOrientation != JapanLib.deviceOrientation )  {
			JapanLib.currentOrientation = JapanLib.deviceOrientation;
			JapanLib.orientationChanged = 1;
		}
	}
}
