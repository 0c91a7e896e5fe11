/*
 * Gives SurfaceView a holder whose lockCanvas draws into a fixed 800×480 bitmap, so what PageView
 * draws can be read back as pixels. Each shadowed view has its own holder and bitmap.
 */
package com.evmelin.ebookReader.testsupport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test scope only: the host's SurfaceView gives no Canvas, so this one draws into a bitmap of the
 * screen's size (the dirty rect clips it), as a phone's surface would. The test calls
 * surfaceCreated/surfaceChanged itself, which the host never does.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * The size matches what Reader passes to surfaceChanged; anything drawn beyond it is lost.
		 */
		public final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas() {
			// A null dirty rect means the whole bitmap.
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// A fresh Canvas per lock keeps one lock's clip out of the next, while the pixels stay
			// in the bitmap between locks.
			Canvas canvas = new Canvas(screen);
			if (dirty != null) {
				canvas.clipRect(dirty);
			}
			return canvas;
		}
	}
}
