package com.ralmelio.letsbreak;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the reader as the launcher does, with Robolectric as its host: the window hands ComicView
 * its surface, the first screen is written to target/screen.png, and the reader is closed.
 * Run by mvn -q test -Dtest=ReaderStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStart {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
		ScreenHolder holder = new ScreenHolder(controller.get());
		FileOutputStream out = new FileOutputStream("target/screen.png");
		holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		controller.pause().stop().destroy();
	}
}
