package com.solnetix.meteoradares;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;

import sites.SitesServer;

/**
 * Does the Android host's part for a run from the command line, as a user would see it:
 * {@code mvn -q test -Dtest=Launch [-Dactivity=<class>] [-Dtap=a,b,c] [-Doffline=true]}.
 * It starts the sites' stand-in server, starts the launcher activity (or the named one, as
 * {@code am start -n} would), follows each started Intent into its activity, taps as told, then
 * prints the top screen and writes its picture to target/screen.png. A tap is a view id name (a
 * click), a number (that item of the open dialog, else of the screen's list or spinner) or
 * {@code id:number} (that item of the named list or spinner), {@code back} (the back key) or
 * {@code wait:millis} (lets timed work such as an animation run on). The tests drive screens through
 * the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/**
	 * Static, so it outlives a test. start clears it when the top activity belongs to an earlier
	 * test's Application.
	 */
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void run() throws Exception {
		// Offline runs start no server; only the network that isOnline sees is cut.
		if (Boolean.getBoolean("offline")) {
			offline();
		} else {
			SitesServer.start();
		}
		String name = System.getProperty("activity");
		Application app = RuntimeEnvironment.getApplication();
		// A name starting with '.' is relative to the package, as with am start:
		// ".RadaresActivity" becomes "com.solnetix.meteoradares.RadaresActivity".
		Intent intent = name == null
				? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
		start(intent);
		// Only the launcher path waits. 2.5 s covers the splash's two seconds before the menu
		// opens.
		if (name == null) await(2500);
		String taps = System.getProperty("tap", "");
		// Splitting an empty string gives one empty entry, which the isEmpty check skips.
		for (String tap : taps.split(",")) {
			if (!tap.trim().isEmpty()) tap(tap.trim());
		}
		// Every screen has finished, for example after back on the menu.
		if (stack.isEmpty()) {
			System.out.println("screen: none, the app has closed");
			return;
		}
		System.out.println(screen());
		picture(new File("target/screen.png"));
	}

	/** Opens the main menu and taps as given; the screen on top. */
	public static Activity menu(String... taps) throws Exception {
		start(new Intent(RuntimeEnvironment.getApplication(), RadaresActivity.class));
		for (String tap : taps) tap(tap);
		return activity();
	}

	/** Taps the main menu's Favoritos: the pages that its list shows, left open. */
	public static List<String> favourites() throws Exception {
		tap("btnFavoritos");
		// String.valueOf turns a null item into "null" rather than failing.
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> pages = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) pages.add(String.valueOf(items.getItem(i)));
		return pages;
	}

	/** The rows of DBFavoritos, each its page and activity class name. */
	public static List<String> storedFavourites() {
		SQLiteDatabase db = new FavoritosSQLiteHelper(RuntimeEnvironment.getApplication(), "DBFavoritos", null, 1)
				.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT pagina, activity FROM Favoritos", null);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1));
		c.close();
		db.close();
		return rows;
	}

	/** Cuts the network as the screens' isOnline checks see it. */
	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network is what Utils.isOnline reads as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Starts the activity of an Intent and follows whatever it starts in turn. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		// Needs an explicit component. An implicit Intent has none and fails here with a
		// NullPointerException.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!stack.isEmpty() && top().get().getApplication() != RuntimeEnvironment.getApplication()) stack.clear();
		// The previous top is paused, as the system does when another activity comes to the front.
		if (!stack.isEmpty()) top().pause();
		// setup() runs create, start, postCreate, resume and visible.
		stack.add(Robolectric.buildActivity(type, intent).setup());
		settle();
		return top().get();
	}

	/** The activity on top. */
	public static Activity activity() {
		return top().get();
	}

	private static ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/**
	 * Runs the main looper until background work has settled, then follows started Intents and
	 * drops finished activities.
	 */
	public static void settle() throws Exception {
		// The cast holds because AsyncTask's THREAD_POOL_EXECUTOR is a ThreadPoolExecutor.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		// Settled means five quiet checks in a row, 100 ms apart. The 600-round cap, about a
		// minute, stops a screen that never goes quiet from hanging the run.
		for (int i = 0; i < 600 && quiet < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			Thread.sleep(100);
		}
		// Only one started Intent is taken here. start settles again, so a chain of starts is
		// followed one at a time.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Finished activities come off the top. The one below resumes only when no new Intent is
		// about to come in front and pause it again.
		while (!stack.isEmpty() && top().get().isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			if (next == null && !stack.isEmpty()) top().resume();
		}
		if (next != null) start(next);
	}

	/**
	 * Lets a test decide how each of the app's connections goes (hold it, record it, fail it or send
	 * it through another proxy); returns the selector it replaces, for ProxySelector.setDefault.
	 */
	public static ProxySelector route(Function<URI, Proxy> how) {
		// Process-wide. Set the returned selector back when done, or later tests keep this
		// routing.
		ProxySelector before = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Exactly one proxy per URI. Proxy.NO_PROXY connects directly.
				return Collections.singletonList(how.apply(uri));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return before;
	}

	/** Waits out a splash or any timed step, keeping the looper running. */
	public static void await(long millis) throws Exception {
		// Real time passes. Work posted to the main thread meanwhile runs within about 100 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		settle();
	}

	/** Taps as a user would: back, wait:millis, an item number, id:number, or a view id name. */
	public static void tap(String tap) throws Exception {
		Activity activity = activity();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The order matters. "wait:" must be checked before the id:number form, since it also
		// contains ':'.
		if (tap.equals("back")) {
			activity.onBackPressed();
		} else if (tap.startsWith("wait:")) {
			await(Long.parseLong(tap.substring(5)));
		} else if (tap.matches("\\d+") && dialog instanceof AlertDialog && dialog.isShowing()
				&& ((AlertDialog) dialog).getListView() != null) {
			shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(tap));
		} else if (tap.matches("\\d+")) {
			// Takes the first shown AdapterView in depth-first order. If none is shown, pick gets
			// null and throws.
			pick(find(activity.getWindow().getDecorView(), AdapterView.class), Integer.parseInt(tap));
		} else if (tap.contains(":")) {
			// Only the first two parts are read: "spinner:2" picks item 2 of the view whose id
			// name is spinner.
			String[] parts = tap.split(":");
			pick((AdapterView<?>) activity.findViewById(id(parts[0])), Integer.parseInt(parts[1]));
		} else {
			// getIdentifier gives 0 for an unknown name, no view is found, and the click throws.
			activity.findViewById(id(tap)).performClick();
		}
		// Every tap ends settled, so the next tap sees the screen it opened.
		settle();
	}

	private static int id(String name) {
		Activity activity = activity();
		// Looks up the app's own ids by name, so "btnFavoritos" gives R.id.btnFavoritos.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static void pick(AdapterView<?> list, int position) {
		// A spinner is driven by selection, not by item clicks.
		if (list instanceof Spinner) {
			list.setSelection(position);
		} else {
			// A fresh row view is built for the click, and its id is taken from the adapter.
			list.performItemClick(list.getAdapter().getView(position, null, list), position,
					list.getAdapter().getItemId(position));
		}
	}

	private static <T> T find(View view, Class<T> type) {
		// isShown also requires every parent to be visible, so nothing under a hidden group
		// matches.
		if (type.isInstance(view) && view.isShown()) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The top screen's class, title and the text it shows, with an open dialog's. */
	public static String screen() {
		Activity activity = activity();
		StringBuilder out = new StringBuilder();
		out.append("screen: ").append(activity.getClass().getName()).append('\n');
		out.append("title: ").append(activity.getTitle()).append('\n');
		text(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog:\n");
			text(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void text(View view, StringBuilder out) {
		// Hidden subtrees are left out entirely.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Draws the top screen, and an open dialog over it, into a PNG. */
	public static void picture(File file) throws Exception {
		View decor = activity().getWindow().getDecorView();
		// At least 1×1, since createBitmap rejects zero sizes, as on a screen never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View over = dialog.getWindow().getDecorView();
			// Centres the dialog. A 1080×1920 screen with a 900×600 dialog draws it at (90, 660).
			canvas.translate((bitmap.getWidth() - over.getWidth()) / 2f, (bitmap.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
		}
		// Creates target/ when it is missing, so the write does not fail.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
