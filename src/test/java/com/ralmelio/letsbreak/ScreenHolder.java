package com.ralmelio.letsbreak;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

/**
 * Android's part that Robolectric leaves out: a surface whose canvas draws into a Bitmap of the
 * screen's size, handed to the activity's ComicView as the window does once it is shown.
 */
public class ScreenHolder implements SurfaceHolder {
	final Bitmap bitmap;
	final ComicView comicView;
	/** Frames posted so far. */
	volatile int frames;

	public ScreenHolder(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		comicView = (ComicView) content.getChildAt(0);
		comicView.surfaceCreated(this);
		comicView.surfaceChanged(this, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
	}

	public Canvas lockCanvas() {
		return new Canvas(bitmap);
	}

	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	public void unlockCanvasAndPost(Canvas canvas) {
		frames++;
	}

	public Rect getSurfaceFrame() {
		return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	public void addCallback(Callback callback) {
	}

	public void removeCallback(Callback callback) {
	}

	public boolean isCreating() {
		return false;
	}

	public void setType(int type) {
	}

	public void setFixedSize(int width, int height) {
	}

	public void setSizeFromLayout() {
	}

	public void setFormat(int format) {
	}

	public void setKeepScreenOn(boolean screenOn) {
	}

	public Surface getSurface() {
		return null;
	}
}
