/*
 * Shows a comic as a series of viewports onto page images, driven by a JSON array read from a raw
 * resource, where each entry names a page, a source position and size, an optional on-screen size
 * and an optional vibration time. Navigation methods set mIndex and call repaint, which parses
 * that entry and decodes the page drawable. A new page is drawn at once; the same page as the
 * previous entry is reached by an AnimationThread that slides between the two viewports. The
 * caller and that thread share status, mPreDisplayInfo and mHolder, and repaint waits for a
 * running animation to reach STOP before it starts the next. loadDisplayInfo must run before any
 * navigation, and surfaceCreated must have stored the holder before anything is drawn.
 */
package com.ralmelio.letsbreak;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ComicView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "ComicView";
	
	/**
	 * 640*3/4 is 480, so a missing "w" gives a 480-pixel source width and the view starts with a
	 * 480-pixel maximum width.
	 */
	private static final int DEFAULT_WIDTH = 640*3/4;
	private static final int DEFAULT_HEIGHT= 400;

	//アニメーションの状態を表す
	public enum Status {
		ANIMATING,   //アニメーション中
		SHOULD_STOP, //アニメーション中だが、停止を求められている
		STOP         //停止しているか、もしくは停止すべき
	};
	 // アニメーション中は別Threadで処理を行うため、volatileをつけている
	volatile Status status;
	// repaint()の停止要求が、スレッドが設定したSTOPを上書きしないようにする
	private static final AtomicReferenceFieldUpdater<ComicView, Status> STATUS_UPDATER =
			AtomicReferenceFieldUpdater.newUpdater(ComicView.class, Status.class, "status");

	/**
	 * Number of animation frames; it is a float so that the per-frame deltas in run() divide as
	 * floats and are not truncated.
	 */
	private static final float LOOP_MAX = 20;
	private Context mContext;
	private SurfaceHolder mHolder;
	private Resources res;
	/**
	 * The "arr" array from the JSON, indexed by mIndex; it stays null if nothing has loaded yet.
	 */
	private JSONArray mOffsetArray;
	/**
	 * Viewport that was last fully shown, and the start point of the next animation; it is null
	 * until the first repaint completes.
	 */
	private DisplayInfo mPreDisplayInfo;
	// Activity側から設定される
	private float scaledDensitity = 1;
	/**
	 * Screen width and height in pixels, as set by the activity; drawBitmap centres the viewport
	 * in this area and shades the rest.
	 */
	private float maxWidth = DEFAULT_WIDTH;
	private float maxHeight = 800;
	private int mIndex;

	/**
	 * Black at alpha 0x80, about half opacity, painted over the margins around the viewport.
	 */
	private Paint mOpaque;
	
	/**
	 * Draws LOOP_MAX frames that interpolate every viewport field linearly from mPreDisplayInfo to
	 * displayInfo, then vibrates if asked and sets status to STOP.
	 */
	class AnimationThread extends Thread {
		Paint paint = new Paint();
		DisplayInfo displayInfo;
		private Bitmap image;

		public AnimationThread(DisplayInfo displayInfo, Bitmap image) {
			super();
			this.displayInfo = displayInfo;
			this.image = image;
		}

		@Override
		public void run() {
			int loopCount = 0;
			// Per-frame step. For example, x moving from 0 to 200 gives 10 per frame.
			float everyX = (displayInfo.getX() - mPreDisplayInfo.getX())/LOOP_MAX;
			float everyY = (displayInfo.getY() - mPreDisplayInfo.getY())/LOOP_MAX;
			float everySrcW = (displayInfo.getSrcW() - mPreDisplayInfo.getSrcW())/LOOP_MAX;
			float everySrcH = (displayInfo.getSrcH() - mPreDisplayInfo.getSrcH())/LOOP_MAX;
			float everyDstW = (displayInfo.getDstW() - mPreDisplayInfo.getDstW())/LOOP_MAX;
			float everyDstH = (displayInfo.getDstH() - mPreDisplayInfo.getDstH())/LOOP_MAX;

			// One instance is reused for every frame; page and vibrate stay at their defaults
			// because drawBitmap does not read them.
			DisplayInfo tmpDisplayInfo = new DisplayInfo();
			// loopCount is 1 to 20 inside the body, so the first frame has already moved one step
			// and the twentieth equals the target exactly. A SHOULD_STOP request from repaint ends
			// the loop early.
			while (loopCount++ < LOOP_MAX && status != Status.SHOULD_STOP) {
				Canvas canvas = mHolder.lockCanvas();
				// A null canvas skips the drawing, but the frame still counts and still sleeps.
				if (canvas != null) {
					float x = mPreDisplayInfo.getX() + loopCount * everyX;
					float y = mPreDisplayInfo.getY() + loopCount * everyY;
					float srcW = mPreDisplayInfo.getSrcW() + loopCount * everySrcW;
					float srcH = mPreDisplayInfo.getSrcH() + loopCount * everySrcH;
					float dstW = mPreDisplayInfo.getDstW() + loopCount * everyDstW;
					float dstH = mPreDisplayInfo.getDstH() + loopCount * everyDstH;
					tmpDisplayInfo.setX(x);
					tmpDisplayInfo.setY(y);
					tmpDisplayInfo.setSrcW(srcW);
					tmpDisplayInfo.setSrcH(srcH);
					tmpDisplayInfo.setDstW(dstW);
					tmpDisplayInfo.setDstH(dstH);

					canvas.drawColor(Color.BLACK);
					drawBitmap(canvas, image, tmpDisplayInfo, paint);
					mHolder.unlockCanvasAndPost(canvas);
				}
				try {
					// With 20 frames, the animation lasts at least 200 ms plus drawing time.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// -1 means the entry had no "vibrate" key; otherwise the value is a duration in
			// milliseconds. The vibration also runs after an early stop.
			if (displayInfo.getVibrate() != -1) {
				Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(displayInfo.getVibrate());
			}
			// The target becomes the new start point even when the loop was cut short, so the next
			// animation starts from the target and not from the last frame drawn.
			mPreDisplayInfo = displayInfo;
			Log.d(TAG, "stop1");
			// Written last, so a repaint that is waiting on STOP already sees the updated
			// mPreDisplayInfo.
			status = Status.STOP;
		}

	}

	/**
	 * status starts as STOP, so the first repaint does not wait.
	 */
	public ComicView(Context context) {
		super(context);
		mContext = context;
		getHolder().addCallback(this);
		setFocusable(true);
		res = getResources();
		mIndex = 0;
		mOpaque = new Paint();
		mOpaque.setColor(Color.BLACK);
		mOpaque.setAlpha(0x80);
		status = Status.STOP;
	}

	// rawリソースのJSONを読み込む
	public void loadDisplayInfo(int id) {
		// Lines are joined without newlines; the JSON needs none between its tokens. On a
		// JSONException, mOffsetArray keeps its earlier value.
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(res.openRawResource(id)));
		Scanner scanner = new Scanner(reader);

		StringBuilder builder = new StringBuilder();
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			builder.append(line);
		}
		scanner.close();
		String jsonString = builder.toString();
		
		try {
			JSONTokener jsonTokener = new JSONTokener(jsonString);
			JSONObject jsonObject = new JSONObject(jsonTokener);
			mOffsetArray = jsonObject.getJSONArray("arr");
			Log.v(TAG, "load " + mOffsetArray.length() + " datas from json.");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * "50%" gives half of the passed maxLength: maxWidth for widths, maxHeight for heights. A
	 * plain number is scaled by density: "100" at 1.5 gives 150. A missing key returns
	 * defaultValue unscaled.
	 */
	private float getLengthValue(JSONObject jsonObject, String key, float maxLength, float defaultValue) throws JSONException {
		float ret = defaultValue;
		if (jsonObject.has(key)) {
			String value = jsonObject.getString(key);
			Log.d(TAG, "value:" + value);
			if (value.endsWith("%")) {
				// "12.5%" parses as 12.5. A value that is not a number throws
				// NumberFormatException, which is not caught here.
				float percent = Float.parseFloat(value.substring(0, value.length() - 1));
				ret = maxLength * percent / 100.0f;
			} else {
				ret = Float.parseFloat(value) * scaledDensitity;
			}
		}
		return ret;
	}

	/**
	 * Synchronized so that two callers cannot interleave the stop-and-wait step or both start an
	 * animation.
	 */
	private synchronized void repaint() {
		if (status != Status.STOP) {
			STATUS_UPDATER.compareAndSet(this, Status.ANIMATING, Status.SHOULD_STOP);
			// Polls every 10 ms until the animation thread has finished its frame and written
			// STOP.
			while (status != Status.STOP) {
				try {
					Log.d(TAG, "wait");
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Marks a drawing as in progress before the entry is parsed. The immediate-draw branch
		// sets STOP itself, and the animation thread sets it when it finishes.
		status = Status.ANIMATING;
		
		DisplayInfo displayInfo = new DisplayInfo();
		try {
			// If a required key is missing, the JSONException is printed and the rest of
			// displayInfo keeps its zero defaults; a missing "page" therefore leads to the cover.
			JSONObject jsonObject = (JSONObject) mOffsetArray.get(mIndex);
			displayInfo.setPage(jsonObject.getInt("page"));
			// x and y are multiplied by density, so x 100 at density 2.0 becomes 200 in bitmap
			// coordinates.
			displayInfo.setX((float) jsonObject.getDouble("x") * scaledDensitity);
			displayInfo.setY((float) jsonObject.getDouble("y") * scaledDensitity);
			// w,hが未定義の場合はDEFAULT_WIDTH, DEFAULT_HEIGHTが設定される
			displayInfo.setSrcW(getLengthValue(jsonObject, "w", maxWidth, DEFAULT_WIDTH));
			displayInfo.setSrcH(getLengthValue(jsonObject, "h", maxHeight, DEFAULT_HEIGHT));
			// dw/dhが未定義の場合はw/hの値になる
			displayInfo.setDstW(getLengthValue(jsonObject, "dw", maxWidth, displayInfo.getSrcW()));
			displayInfo.setDstH(getLengthValue(jsonObject, "dh", maxHeight, displayInfo.getSrcH()));
			displayInfo.setVibrate((jsonObject.has("vibrate")) ? jsonObject.getLong("vibrate") : -1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int page = displayInfo.getPage();
		String resName;
		if (page == 0) {
			resName = "cover";
		} else {
			// Page 3 becomes "page03" and page 12 becomes "page12"; page 0 uses "cover".
			resName = String.format("page%02d", page);
		}
		int resId = res.getIdentifier(resName, "drawable", mContext.getPackageName());
		Paint paint = new Paint();
		Bitmap image = BitmapFactory.decodeResource(res, resId);
		Log.v(TAG, String.format("load image w=%d, h=%d", image.getWidth(), image
				.getHeight()));

		// 前のdisplayinfoと現在のdisplayinfoで同じpage番号の場合はアニメーションをさせる
		if (mPreDisplayInfo != null && page == mPreDisplayInfo.getPage()) {
			// repaint returns while the thread runs; the next repaint stops it and waits for it.
			new AnimationThread(displayInfo, image).start();
		} else {
			Canvas canvas = mHolder.lockCanvas();
			canvas.drawColor(Color.BLACK);
			drawBitmap(canvas, image, displayInfo, paint);
			mHolder.unlockCanvasAndPost(canvas);
			mPreDisplayInfo = displayInfo;
			Log.d(TAG, "stop2");
			status = Status.STOP;
		}
	}

	public void goFirst() {
		goIndex(0);
	}

	public void goIndex(int index) {
		mIndex = index;
		repaint();
	}

	public void goPage(int page) {
		int length = mOffsetArray.length();
		for (int i = 0; i < length; i++) {
			try {
				JSONObject jsonObject = (JSONObject)mOffsetArray.get(i);
				int p = jsonObject.getInt("page");
				if(page == p) {
					goIndex(i);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		throw new IllegalArgumentException("never reach page:" + page);
	}

	public void next() {
		if (mIndex < mOffsetArray.length() - 1) {
			++mIndex;
			repaint();
		} else {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(ComicView.this);
			}
		}
	}

	public void back() {
		--mIndex;
		repaint();
	}

	public boolean canGoBack() {
		return mIndex > 0;
	}
	
	public void setScaledDensitity(float scaledDensitity) {
		this.scaledDensitity = scaledDensitity;
	}
	
	public void setMaxWidth(float maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setMaxHeight(float maxHeight) {
		this.maxHeight = maxHeight;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged");
		repaint();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		mHolder = holder;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
	}

	/**
	 * Maps the viewport so that its source rectangle fills a dstW by dstH box centred on the
	 * screen, and shows the surrounding part of the bitmap at the same scale, shaded. Both dst
	 * sizes must be nonzero. For example, with maxWidth 480, dstW 240, srcW 120 and x 100: marginW
	 * is 120, offsetX is 60, srcW is 240 and srcX is 40, so source 40..280 fills screen 0..480 at
	 * scale 2.
	 */
	private void drawBitmap(Canvas canvas, Bitmap image, DisplayInfo displayInfo, Paint paint) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		
		// マージンを計算
		float marginW = (maxWidth - displayInfo.getDstW()) / 2;
		float offsetX = displayInfo.getSrcW() * marginW / displayInfo.getDstW();
		float marginH = (maxHeight - displayInfo.getDstH()) / 2;
		float offsetY = displayInfo.getSrcH() * marginH / displayInfo.getDstH();
		
		// マージンを考慮したサイズ
		int srcW = (int) (maxWidth * displayInfo.getSrcW() / displayInfo.getDstW());
		int srcH = (int) (maxHeight * displayInfo.getSrcH() / displayInfo.getDstH());
		
		// マージンを考慮したオフセット
		int srcX = (int) (displayInfo.getX() - offsetX);
		int srcY = (int) (displayInfo.getY() - offsetY);
		
		// デフォルトは画面全体に描画
		float dstX = 0;
		float dstY = 0;
		float dstW = maxWidth;
		float dstH = maxHeight;

		// srcRectとdstRectをbitmap境界でclipする
		if (srcX < 0) {
			dstX = -srcX * displayInfo.getDstW() / displayInfo.getSrcW();
			dstW = (srcW + srcX) * displayInfo.getDstW() / displayInfo.getSrcW();
			srcW += srcX;
			srcX = 0;
		}
		if (srcY < 0) {
			dstY = -srcY * displayInfo.getDstH() / displayInfo.getSrcH();
			dstH = (srcH + srcY) * displayInfo.getDstH() / displayInfo.getSrcH();
			srcH += srcY;
			srcY = 0;
		}
		// With srcX 40, srcW 240 and a 200-pixel-wide image, the overflow is 80 source pixels,
		// which is 160 on screen; dstW drops to 320 and srcW to 160.
		if (srcX+srcW > imageWidth) {
			float d = (srcX+srcW - imageWidth) * displayInfo.getDstW() / displayInfo.getSrcW();
			dstW -= d;
			srcW = imageWidth - srcX;
		}
		if (srcY+srcH > imageHeight) {
			float d = (srcY+srcH - imageHeight) * displayInfo.getDstH() / displayInfo.getSrcH();
			dstH -= d;
			srcH = imageHeight - srcY;
		}

		Rect src = new Rect(srcX, srcY, srcX + srcW, srcY + srcH);
		Rect dst = new Rect((int) dstX, (int) dstY, (int) (dstX + dstW), (int) (dstY + dstH));
		Log.v(TAG, String.format("paint src=(%d.%d.%d.%d) dst=(%d.%d.%d.%d)", src.left, src.top,
				src.right, src.bottom, dst.left, dst.top, dst.right, dst.bottom));
		canvas.drawBitmap(image, src, dst, paint);
		// マージン部分を半透明の黒で塗りつぶし
		canvas.drawRect(0, 0, marginW, maxHeight, mOpaque);
		canvas.drawRect(marginW, 0, maxWidth-marginW, marginH, mOpaque);
		canvas.drawRect(maxWidth-marginW, 0, maxWidth, maxHeight, mOpaque);
		canvas.drawRect(marginW, maxHeight-marginH, maxWidth-marginW, maxHeight, mOpaque);
	}

	/**
	 * Draws only the viewport's source rectangle into the centred box, with no clipping and no
	 * shaded margins.
	 */
	void drawBitmap3(Canvas canvas, Bitmap image, DisplayInfo displayInfo, Paint paint) {
		float cx = (maxWidth - displayInfo.getDstW()) / 2;
		float cy = (maxHeight - displayInfo.getDstH()) / 2;

		Rect src = new Rect((int) displayInfo.getX(), (int) displayInfo.getY(),
				(int) (displayInfo.getX() + displayInfo.getSrcW()),
				(int) (displayInfo.getY() + displayInfo.getSrcH()));
		Rect dst = new Rect((int) cx, (int) cy, (int) (cx + displayInfo.getDstW()),
				(int) (cy + displayInfo.getDstH()));
		Log.v(TAG, String.format("paint src=(%d.%d.%d.%d) dst=(%d.%d.%d.%d)", src.left, src.top,
				src.right, src.bottom, dst.left, dst.top, dst.right, dst.bottom));
		canvas.drawBitmap(image, src, dst, paint);
	}
	
	/**
	 * Called by next() when it is already at the last entry.
	 */
	private OnCompletionListener mOnCompletionListener;

	public interface OnCompletionListener {
		void onCompletion(ComicView comicView);
	}

	public OnCompletionListener getOnCompletionListener() {
		return mOnCompletionListener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}
}
