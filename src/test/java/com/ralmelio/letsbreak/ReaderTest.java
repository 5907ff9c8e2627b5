/*
 * Drives the reader's TopActivity under Robolectric and checks what it paints by reading pixels
 * from the Bitmap that ScreenHolder gives ComicView as its surface. Each test starts from a
 * freshly set-up activity. Tests move through the steps with clicks, back presses, goPage and
 * goIndex, and wait out animations by polling the view's status. Each expected colour is a
 * drawable's corner pixel, full or dimmed, compared with a tolerance per channel.
 */
package com.ralmelio.letsbreak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the reader does, then the rules of ComicView that they rest on. The screen is 320x470 at
 * density 1 unless a test says otherwise; steps are those of res/raw/displayinfo.json.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
	private ActivityController<TopActivity> controller;
	private TopActivity activity;
	private ScreenHolder screen;
	private ComicView comicView;

	/**
	 * ScreenHolder is built after setup() because it finds ComicView in the activity's content
	 * view; only then does ComicView get the surface it paints into.
	 */
	@Before
	public void start() {
		controller = Robolectric.buildActivity(TopActivity.class).setup();
		activity = controller.get();
		screen = new ScreenHolder(activity);
		comicView = screen.comicView;
	}

	@Test
	public void startShowsTheCoverFullScreen() {
		Window window = activity.getWindow();
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertColour(colourOf(R.drawable.cover), 0, 0);
		assertColour(colourOf(R.drawable.cover), 319, 469);
	}

	@Test
	public void tapPaintsAnotherPageAtOnceAndAnimatesOnTheSamePage() throws Exception {
		comicView.performClick();
		assertEquals(ComicView.Status.STOP, comicView.status);
		assertColour(colourOf(R.drawable.page01), 20, 235);

		// Frames are counted from after the first click, so the difference covers only the
		// animated move, which must post 20 frames through unlockCanvasAndPost.
		int frames = screen.frames;
		comicView.performClick();
		assertEquals(ComicView.Status.ANIMATING, comicView.status);
		waitForAnimation();
		assertEquals(20, screen.frames - frames);
		// the new region: a 240x200 box in the middle
		assertColour(colourOf(R.drawable.page01), 160, 235);
		assertColour(dimmed(colourOf(R.drawable.page01)), 20, 235);
	}

	@Test
	public void sameStepVibratesOnlyWhereItsEntrySaysSo() throws Exception {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		comicView.goPage(20);
		comicView.next();
		waitForAnimation();
		// The check reads the duration the shadow vibrator recorded: still 0 after the step from
		// page 20, then 300 after the step from page 1.
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		comicView.goPage(1);
		comicView.next();
		waitForAnimation();
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void backGoesToThePreviousStepThenCloses() {
		comicView.performClick();
		pressBack();
		assertColour(colourOf(R.drawable.cover), 20, 235);
		assertFalse(activity.isFinishing());

		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapOnTheLastStepOpensTheContextMenu() {
		comicView.goPage(60);
		comicView.performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals("Read from the first", items.getItem(0).toString());
		assertEquals("About", items.getItem(1).toString());
	}

	@Test
	public void readFromTheFirstPaintsTheCover() {
		comicView.goPage(30);
		// clickMenuItem selects by item id, so ids 0 and 1 must map to "Read from the first" and
		// "About" in the activity's menu handling.
		assertTrue(shadowOf(activity).clickMenuItem(0));
		assertColour(colourOf(R.drawable.cover), 160, 235);
	}

	@Test
	public void aboutLoadsThePageAndATouchOutsideClosesIt() {
		assertTrue(shadowOf(activity).clickMenuItem(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowWebView webView = shadowOf((WebView) shadowOf(dialog).getView());
		assertEquals("file:///android_asset/about.html", webView.getLastLoadedUrl());
		assertEquals("text/html; charset=UTF-8", webView.getLastAdditionalHttpHeaders().get("Content-Type"));

		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		// The dismissal may be posted to the main looper, so it is idled before the dialog and
		// WebView are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(webView.wasDestroyCalled());
	}

	@Test
	public void rotateUsesTheNewSizeAtTheNextRepaint() {
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// The same activity instance must survive the change. A new ScreenHolder then passes a
		// 470x320 bitmap to the same ComicView through surfaceChanged.
		assertSame(activity, controller.get());
		screen = new ScreenHolder(activity);
		comicView.goIndex(2);
		// a 240x200 box centred in 470x320
		int page = colourOf(R.drawable.page01);
		// A 240x200 box in 470x320 spans x 115 to 355 and y 60 to 260, so each pair of checks
		// falls just inside and just outside an edge.
		assertColour(page, 117, 160);
		assertColour(dimmed(page), 113, 160);
		assertColour(page, 235, 62);
		assertColour(dimmed(page), 235, 58);
	}

	@Test
	public void closeDispatchesTheQueuedHits() {
		controller.pause().stop().destroy();
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalyticsTracker");
		// Closing the activity must dispatch the queued tracker hits, which the tracker writes to
		// the log under its tag, oldest first.
		assertEquals(2, hits.size());
		assertTrue(hits.get(0).msg.endsWith("/Top"));
		assertTrue(hits.get(1).msg.endsWith("/view/top/1"));
	}

	@Test
	public void goPageShowsTheFirstStepOfThatPage() {
		comicView.goPage(40);
		assertColour(colourOf(R.drawable.page40), 160, 235);
		pressBack();
		assertColour(colourOf(R.drawable.page39), 160, 235);
		// The pages run from the cover to 60, so page 61 is rejected.
		assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
			public void run() {
				comicView.goPage(61);
			}
		});
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void lengthsArePercentOfTheScreenOrTimesTheDensity() throws Exception {
		// With hdpi the screen is 480x705 at density 1.5. The unscaled 400-high bitmap starts at
		// (705 - 400) / 2, about row 152. The 360x300 box spans x 60 to 420 and rows 202 to 502. A
		// height of 352 starts at row 176.
		int page = colourOf(R.drawable.page01);
		// no w, h: 480x400, unscaled; the region above the bitmap's top is black
		comicView.goIndex(1);
		assertColour(Color.BLACK, 240, 150);
		assertColour(page, 240, 155);
		// w 240, h 200 times 1.5, and dw, dh the same
		comicView.goIndex(2);
		waitForAnimation();
		assertColour(dimmed(page), 58, 352);
		assertColour(page, 62, 352);
		assertColour(dimmed(page), 240, 200);
		assertColour(page, 240, 205);
		// h 50% of the height, 705
		comicView.goIndex(21);
		assertColour(Color.BLACK, 240, 174);
		assertColour(colourOf(R.drawable.page20), 240, 178);
	}

	@Test
	public void marginAroundTheBoxIsHalfTransparentBlack() {
		comicView.goIndex(2);
		int page = colourOf(R.drawable.page01);
		// In 320x470 the 240x200 box spans x 40 to 280 and rows 135 to 335, and each check lies
		// two pixels inside or outside.
		assertColour(page, 160, 235);
		assertColour(dimmed(page), 38, 235);
		assertColour(dimmed(page), 282, 235);
		assertColour(dimmed(page), 160, 133);
		assertColour(dimmed(page), 160, 337);
	}

	@Test
	public void regionIsClippedAtTheBitmapsEdges() {
		// 400 high in 470 from y 0: the 35 rows above the bitmap stay black
		comicView.goIndex(1);
		assertColour(Color.BLACK, 160, 33);
		assertColour(colourOf(R.drawable.page01), 160, 37);
		// page 20's lower half widened to the screen runs 12 rows past the bottom
		comicView.goIndex(22);
		assertColour(dimmed(colourOf(R.drawable.page20)), 160, 456);
		assertColour(Color.BLACK, 160, 460);
	}

	private void waitForAnimation() throws InterruptedException {
		// Polls every 5 ms until the animation thread sets STOP. It has no timeout, so an
		// animation that never stops hangs the test.
		while (comicView.status != ComicView.Status.STOP) {
			Thread.sleep(5);
		}
	}

	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Only the top-left pixel is taken, so a check means something only where the drawable is one
	 * colour.
	 */
	private int colourOf(int drawable) {
		return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0);
	}

	/**
	 * Matches half-transparent black drawn over the colour. Each channel is scaled by 127/255, so
	 * 200 becomes 99.
	 */
	private static int dimmed(int colour) {
		return Color.rgb(Color.red(colour) * 127 / 255, Color.green(colour) * 127 / 255,
				Color.blue(colour) * 127 / 255);
	}

	/**
	 * A tolerance of 2 per channel absorbs rounding in blending and scaling. Alpha is not
	 * compared.
	 */
	private void assertColour(int expected, int x, int y) {
		int actual = screen.bitmap.getPixel(x, y);
		String message = String.format("at (%d, %d): %08x, not %08x", x, y, actual, expected);
		assertTrue(message, Math.abs(Color.red(actual) - Color.red(expected)) <= 2
				&& Math.abs(Color.green(actual) - Color.green(expected)) <= 2
				&& Math.abs(Color.blue(actual) - Color.blue(expected)) <= 2);
	}
}
