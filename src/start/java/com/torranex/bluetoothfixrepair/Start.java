/*
 * Drives the app as a scripted user and prints each resulting screen. The deque screens acts as
 * the back stack, with the newest activity at its head; run fills it with the launcher activity,
 * then alternates tap and show. Before printing anything, show settles the app: it joins the app's
 * own threads, runs due main-looper tasks, pushes newly started activities and drops finishing
 * ones. Only then does it print the top screen's views, menu titles, any open dialog and a toast
 * not printed before.
 */
package com.torranex.bluetoothfixrepair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs the app under Robolectric as the phone does. It starts the manifest's
 * launcher activity, hands on each activity that is started, and prints what the screen shows after
 * each of the user's taps, given in -Dtap: a view's id, a dialog's button, a menu item's title,
 * "wait" for the app's next timed step, or "back".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Head is the screen the user sees; show removes finishing activities from anywhere in it, so
	 * an empty deque means the app has closed.
	 */
	private final Deque<Activity> screens = new ArrayDeque<>();
	/**
	 * Last toast already printed, compared by identity so each toast is printed once, when a newer
	 * one appears.
	 */
	private Toast shownToast;
	/**
	 * Snapshot of the threads alive when the runner is created; any other non-daemon thread found
	 * later belongs to the app.
	 */
	private final Set<Thread> machineThreads = Thread.getAllStackTraces().keySet();

	@Test
	public void run() throws Exception {
		// The launcher activity is found through the package manager, as a phone's home screen
		// would find it.
		startActivity(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		show();
		// With no -Dtap the split yields one empty entry, which is skipped, so only the first
		// screen prints; "imgBluetooth, back" gives two trimmed taps, and taps after the app
		// closes are ignored.
		for (String tap : System.getProperty("tap", "").split(",")) {
			if (tap.isBlank() || screens.isEmpty())
				continue;
			System.out.println("> " + tap);
			tap(screens.peek(), tap.trim());
			show();
		}
	}

	/**
	 * An intent without a component, such as a market page, is printed instead of started;
	 * otherwise the class is loaded by name, taken through create, start and resume, and put on
	 * top.
	 */
	private void startActivity(Intent intent) throws Exception {
		if (intent.getComponent() == null)
			System.out.println("opens " + intent.getData());
		else
			screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get());
	}

	private void tap(Activity screen, String tap) {
		// The latest dialog may be an old, dismissed one, so the branches below also check
		// isShowing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getIdentifier gives 0 when no id resource has that name.
		int id = screen.getResources().getIdentifier(tap, "id", screen.getPackageName());
		// Checks run in this order so that wait and back work even with a dialog open, while a
		// showing dialog captures every other tap before views behind it or menu items are tried.
		if (tap.equals("wait"))
			shadowOf(Looper.getMainLooper()).runToNextTask();
		else if (tap.equals("back"))
			screen.onBackPressed();
		else if (dialog != null && dialog.isShowing()) {
			// Each of the three buttons that exists is compared by its text; an absent button is
			// null and skipped.
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
				View button = dialog.getButton(which);
				if (button != null && ((TextView) button).getText().toString().equals(tap))
					button.performClick();
			}
		}
		else if (id != 0 && screen.findViewById(id) != null)
			screen.findViewById(id).performClick();
		else {
			// Menu items are matched by title; a tap that matches nothing does nothing.
			Menu menu = menu(screen);
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).getTitle().toString().equals(tap))
					screen.onOptionsItemSelected(menu.getItem(i));
		}
	}

	/**
	 * A fresh menu is filled on each call, so items the activity adds or leaves out in its current
	 * state are reflected.
	 */
	private static Menu menu(Activity screen) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	private void show() throws Exception {
		// The app's own threads (the splash's root check) end before the screen is read.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!thread.isDaemon() && !machineThreads.contains(thread))
				thread.join();
		// Runs main-looper tasks due now, including those the joined threads posted; timed steps
		// stay queued until a "wait" tap.
		shadowOf(Looper.getMainLooper()).idle();
		// Started activities are drained in order and each is pushed, so the last one started ends
		// up on top.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			startActivity(next);
		screens.removeIf(Activity::isFinishing);
		if (screens.isEmpty()) {
			System.out.println("the app is closed");
			return;
		}
		Activity screen = screens.peek();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		// The content frame holds the activity's layout, so the window's decor is not printed.
		showViews(screen.findViewById(android.R.id.content));
		Menu menu = menu(screen);
		for (int i = 0; i < menu.size(); i++)
			System.out.print((i == 0 ? "  menu: " : " | ") + menu.getItem(i).getTitle() + (i == menu.size() - 1 ? "\n" : ""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("dialog: " + shadowOf(dialog).getMessage());
		if (ShadowToast.getLatestToast() != shownToast) {
			shownToast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * An invisible or gone view hides its whole subtree; a view without an id prints an empty
	 * name.
	 */
	private void showViews(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		// Images print their drawable's resource entry name; buttons are TextViews and print their
		// text; an ImageView without a drawable prints nothing.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			System.out.println("  " + name + ": image " + view.getResources().getResourceEntryName(
					shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
		else if (view instanceof TextView)
			System.out.println("  " + name + ": " + ((TextView) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				showViews(((ViewGroup) view).getChildAt(i));
	}
}
