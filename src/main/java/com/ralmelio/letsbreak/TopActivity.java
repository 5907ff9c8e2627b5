/*
 * A full-screen activity whose only content is a ComicView sized to the display metrics. Each tap
 * advances one entry, and reaching the end opens a context menu with the same two items as the
 * options menu: restart from the first entry, or show an about page in a dialog. The back key
 * steps back through entries until the first. An analytics tracker is started in onCreate and
 * flushed and stopped in onDestroy.
 */
package com.ralmelio.letsbreak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class TopActivity extends Activity {

	private static final String TAG = "TopActivity";
	private ComicView comicView;
	private GoogleAnalyticsTracker tracker;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// フルスクリーン
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		tracker.trackPageView("/Top");
		// The event category combines the device model with its SDK level.
		tracker.trackEvent(Build.MODEL + "/" + Build.VERSION.SDK_INT, "view", "top", 1);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		comicView = new ComicView(this);
		comicView.loadDisplayInfo(R.raw.displayinfo);
		comicView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				comicView.next();
			}
		});
		comicView.setOnCompletionListener(new ComicView.OnCompletionListener() {
			public void onCompletion(ComicView comicView) {
				comicView.showContextMenu();
			}
		});
		// These values are set before setContentView, so the repaint that surfaceChanged triggers
		// already uses the real screen size and density.
		comicView.setScaledDensitity(metrics.scaledDensity);
		comicView.setMaxWidth(metrics.widthPixels);
		comicView.setMaxHeight(metrics.heightPixels);
		// Registering is what lets showContextMenu in the completion listener open the menu; a
		// long press opens it too.
		registerForContextMenu(comicView);
		setContentView(comicView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The key is consumed only while an earlier entry exists; at the first entry it goes to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && comicView.canGoBack()) {
			comicView.back();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		comicView.setScaledDensitity(metrics.scaledDensity);
		comicView.setMaxWidth(metrics.widthPixels);
		comicView.setMaxHeight(metrics.heightPixels);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the cases that onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.read_first);
		menu.add(Menu.NONE, 1, Menu.NONE + 1, R.string.about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			comicView.goFirst();
			break;
		case 1:
			final WebView aboutView = new WebView(TopActivity.this);
			// Below Froyo, the plain loadUrl is used. Otherwise loadUrl(String, Map) is looked up
			// at run time to send a UTF-8 Content-Type header; if reflection fails, the error is
			// printed and the dialog shows an empty view.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				aboutView.loadUrl(getString(R.string.about_url));
			} else {
				Method method;
				try {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "text/html; charset=UTF-8");
					method = WebView.class.getMethod("loadUrl", new Class[] {
							String.class, Map.class });
					method.invoke(aboutView, new Object[] {
							getString(R.string.about_url), headers });

				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			AlertDialog dialog = new AlertDialog.Builder(TopActivity.this).setView(aboutView)
					.create();
			dialog.setCanceledOnTouchOutside(true);
			// The WebView is destroyed when the dialog closes, including a close by an outside
			// touch.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					aboutView.destroy();
				}
			});
			dialog.show();
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context and options items share ids, so one handler serves both.
		return onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending hits are dispatched before the tracker stops.
		tracker.dispatch();
		tracker.stop();
	}

}
