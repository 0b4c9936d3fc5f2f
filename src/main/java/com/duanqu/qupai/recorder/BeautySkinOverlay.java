package com.duanqu.qupai.recorder;

import android.os.Handler;
import android.view.View;

import com.duanqu.qupai.widget.overlay.BalloonOverlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

/**
 * Balloon overlay that hides its content view four seconds after it starts.
 */
public class BeautySkinOverlay extends BalloonOverlay {

	private Runnable mRun = new Runnable() {

		@Override
		public void run() {
			BeautySkinOverlay.this.getContentView().setVisibility(View.GONE);
		}
	};
	private Handler mHandler = new Handler();

	@Override
	public void onStart(OverlayManager overlayManager) {
		super.onStart(overlayManager);
		mHandler.postDelayed(mRun, 4000); // 4秒后消除
	}

	@Override
	public void onStop(OverlayManager overlayManager) {
		super.onStop(overlayManager);
		// Removing the pending hide stops it from running after the overlay has stopped.
		mHandler.removeCallbacks(mRun);
	}

}
