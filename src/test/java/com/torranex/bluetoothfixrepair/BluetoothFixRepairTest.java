/*
 * Checks the splash, main, menu and text screens under Robolectric against a small phone file tree
 * that a shell script lays out under /data before each test and that is deleted after it. Tests
 * drive the app through helpers. start builds an activity and runs its pending main-looper work,
 * and splash also waits for the thread the splash starts. pass steps the looper until the robot's
 * image changes, while message and click read and press the latest dialog. State shared across
 * tests lives in those real files, notably the free-run marker, and in the shadow package manager,
 * where unlock installs the unlocker package.
 */
package com.torranex.bluetoothfixrepair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothFixRepairTest {
	/**
	 * Record of the used free run: a successful run creates this file, and while it exists the
	 * repair is locked.
	 */
	static final String MARKER = "/data/data/com.android.calendar/data.bin";
	/**
	 * The unlocker's market page, opened by both the piggy's buy dialog and the buy menu item.
	 */
	static final String MARKET = "market://details?id=com.torranex.bluetoothfixrepairdonate";
	/**
	 * The folder the repair empties; after the phone script runs it holds one entry.
	 */
	static final File BLUETOOTHD = new File("/data/misc/bluetoothd");

	@Before
	public void layOutPhone() throws Exception {
		// The script path is relative to the working directory.
		sh("sh stubs/phone.sh");
	}

	@After
	public void clearPhone() throws Exception {
		// Deletes everything a test or the script may leave; rmdir -p then removes the emptied
		// parent folders, its errors silenced for folders that are absent or still in use.
		sh("rm -rf /data/misc/bluetoothd /data/misc/hcid /data/data/com.android.calendar /system/bin/rm; rmdir -p /data/misc /data/data /system/bin 2>/dev/null");
	}

	static void sh(String command) throws Exception {
		// Output goes to the test log, and the exit code is ignored, so a failing command does not
		// fail the test by itself.
		new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
	}

	static void idle() {
		// Runs main-looper tasks due now without moving the clock, so the timer's passes stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void unlock() {
		// The tests always unlock before starting the main screen, and the app then behaves as
		// unlocked.
		PackageInfo unlocker = new PackageInfo();
		unlocker.packageName = "com.torranex.bluetoothfixrepairdonate";
		unlocker.versionName = "1.0";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(unlocker);
	}

	static <T extends Activity> T start(Class<T> activity) {
		// setup takes the activity through create, start and resume; idle then runs what they
		// posted.
		T started = Robolectric.buildActivity(activity).setup().get();
		idle();
		return started;
	}

	/** Starts the splash and waits for its root check, which runs on its own thread. */
	static SplashScreen splash() throws Exception {
		// Snapshot taken first so only threads the splash starts are joined; daemon threads are
		// skipped, and idle afterwards delivers what the joined thread posted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		SplashScreen splash = start(SplashScreen.class);
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!thread.isDaemon() && !before.contains(thread))
				thread.join();
		idle();
		return splash;
	}

	/** Runs the main looper until the next pass of the timer, which switches the robot's image. */
	static void pass(View robot) {
		// Each runOneTask moves the clock to the next queued task; the loop stops once the image's
		// resource id differs from the starting one, or after 100 tasks if it never does.
		for (int image = shown(robot), tasks = 0; shown(robot) == image && tasks < 100; tasks++)
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	static String message() {
		// Needs a dialog to have been shown in the current test.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void click(int button) {
		// Idling after the click lets the follow-up dialog or finish take effect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Taps the robot and answers its question with the given button. */
	static void answerRobot(BluetoothFixRepair main, int button) {
		main.findViewById(R.id.imgBluetooth).performClick();
		click(button);
	}

	static int shown(View image) {
		// Gives the resource id the ImageView's drawable was created from; the view must have a
		// drawable.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void splashOpensTheMainScreenAndClosesWithEitherFolder() throws Exception {
		// Runs with the folder as laid out, then renamed to hcid; the empty command changes
		// nothing.
		for (String folders : new String[] {"", "mv /data/misc/bluetoothd /data/misc/hcid"}) {
			sh(folders);
			SplashScreen splash = splash();
			assertEquals(BluetoothFixRepair.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			assertTrue(splash.isFinishing());
		}
	}

	@Test
	public void splashRefusesWithoutABluetoothFolder() throws Exception {
		// Without either folder the splash shows a refusal, and its neutral button closes the app
		// without opening the main screen.
		sh("rm -r /data/misc/bluetoothd");
		SplashScreen splash = splash();
		assertTrue(message().contains("can't find your Bluetooth settings folder"));
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void mainScreenTogglesTheRobotAndShakesThePiggyOnTheFirstAndEveryFifthPass() {
		BluetoothFixRepair main = start(BluetoothFixRepair.class);
		View robot = main.findViewById(R.id.imgBluetooth), piggy = main.findViewById(R.id.imgDonate);
		assertEquals(main.getString(R.string.toastLoad), ShadowToast.getTextOfLatestToast());
		assertEquals("Advert", ((TextView) main.findViewById(R.id.ad)).getText().toString());
		assertEquals(R.drawable.onecreditleft, shown(piggy));
		pass(robot);
		assertEquals(R.drawable.robot_speak, shown(robot));
		assertNotNull(piggy.getAnimation());
		// Cleared so the later check proves a new animation was set on pass 5.
		piggy.clearAnimation();
		pass(robot);
		assertEquals(R.drawable.robot_shutup, shown(robot));
		assertNull(piggy.getAnimation());
		pass(robot);
		pass(robot);
		pass(robot);
		assertNotNull(piggy.getAnimation());
	}

	@Test
	public void leavingTheMainScreenStopsTheTimer() {
		ActivityController<BluetoothFixRepair> main = Robolectric.buildActivity(BluetoothFixRepair.class).setup();
		// Back press followed by the full teardown must leave no pending changeTasks on
		// taskHandler.
		main.get().onBackPressed();
		main.pause().stop().destroy();
		assertFalse(main.get().taskHandler.hasCallbacks(main.get().changeTasks));
	}

	@Test
	public void unlockedMainScreenHidesTheAdvertAndTheBuying() {
		unlock();
		BluetoothFixRepair main = start(BluetoothFixRepair.class);
		assertEquals(View.GONE, main.findViewById(R.id.ad).getVisibility());
		assertEquals(R.drawable.unlockerdetected, shown(main.findViewById(R.id.imgDonate)));
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The buy item is left out of the menu once unlocked.
		assertNull(menu.findItem(BluetoothFixRepair.menuBuyUnlocker));
		main.findViewById(R.id.imgDonate).performClick();
		// Tapping the piggy when unlocked shows no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void freeRunEmptiesTheBluetoothFolderAndClosesOnOk() {
		BluetoothFixRepair main = start(BluetoothFixRepair.class);
		main.findViewById(R.id.imgBluetooth).performClick();
		assertEquals(main.getString(R.string.dialogDoit), message());
		// Confirming runs the repair: the folder is emptied, the marker is written, and the piggy
		// switches to nocreditsleft.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.msgboxFixOk), message());
		assertArrayEquals(new String[0], BLUETOOTHD.list());
		assertTrue(new File(MARKER).exists());
		assertEquals(R.drawable.nocreditsleft, shown(main.findViewById(R.id.imgDonate)));
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
	}

	@Test
	public void usedFreeRunLocksTheFixUntilUnlocked() throws Exception {
		// A marker made beforehand makes the free run count as used.
		sh("touch " + MARKER);
		BluetoothFixRepair main = start(BluetoothFixRepair.class);
		assertEquals(R.drawable.nocreditsleft, shown(main.findViewById(R.id.imgDonate)));
		answerRobot(main, DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.msgboxLocked), message());
		// While locked, the folder keeps its one entry.
		assertEquals(1, BLUETOOTHD.list().length);
		click(DialogInterface.BUTTON_NEUTRAL);
		// Unlike after a successful run, dismissing the locked message keeps the app open.
		assertFalse(main.isFinishing());

		unlock();
		// A new main screen is started after unlocking.
		main = start(BluetoothFixRepair.class);
		answerRobot(main, DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.msgboxFixOk), message());
		assertEquals(0, BLUETOOTHD.list().length);
	}

	@Test
	public void failedRemovalHasItsOwnDialog() throws Exception {
		// An empty folder and then a missing one both give msgboxAlready, the dialog leaves the
		// screen usable, and a failed run writes no marker.
		sh("rm -r /data/misc/bluetoothd/*");
		BluetoothFixRepair main = start(BluetoothFixRepair.class);
		answerRobot(main, DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.msgboxAlready), message());

		sh("rm -r /data/misc/bluetoothd " + MARKER);
		answerRobot(main, DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.msgboxAlready), message());
		assertFalse(new File(MARKER).exists());
	}

	@Test
	public void noLeavesTheFolderAndTheFreeRun() {
		BluetoothFixRepair main = start(BluetoothFixRepair.class);
		// No just closes the question; the folder and the free run stay untouched.
		answerRobot(main, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, BLUETOOTHD.list().length);
		assertFalse(new File(MARKER).exists());
	}

	@Test
	public void piggyAndMenuOfferTheUnlockerInTheMarket() {
		BluetoothFixRepair main = start(BluetoothFixRepair.class);
		// No on the buy dialog opens nothing, Yes shows a toast and opens the market page, and the
		// menu item opens that page directly.
		main.findViewById(R.id.imgDonate).performClick();
		assertEquals(main.getString(R.string.dialogBuy), message());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.imgDonate).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Thank you...", ShadowToast.getTextOfLatestToast());
		assertEquals(MARKET, shadowOf(main).getNextStartedActivity().getDataString());
		shadowOf(main).clickMenuItem(BluetoothFixRepair.menuBuyUnlocker);
		assertEquals(MARKET, shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void menuOpensEachScreenWithItsText() throws Exception {
		BluetoothFixRepair main = start(BluetoothFixRepair.class);
		// Each row holds a menu item id, the opened screen's text view id and the string it must
		// show.
		int[][] screens = {{BluetoothFixRepair.menuWhat, R.id.whatsthisTxt, R.string.txtWhatsthis},
				{BluetoothFixRepair.menuFeed, R.id.feedbackTxt, R.string.txtFeedback},
				{BluetoothFixRepair.menuAbout, R.id.aboutTxt, R.string.txtAbout}};
		for (int[] screen : screens) {
			shadowOf(main).clickMenuItem(screen[0]);
			Intent next = shadowOf(main).getNextStartedActivity();
			// The opened screen is built from the started intent's class name, as Start does.
			Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			assertEquals(main.getString(screen[2]), ((TextView) opened.findViewById(screen[1])).getText().toString());
		}
	}

	@Test
	public void exitStopsTheTimerAndClosesOnOkWhileLocked() {
		BluetoothFixRepair main = start(BluetoothFixRepair.class);
		// While locked, Exit stops the timer at once but closes only after the dialog's neutral
		// button.
		shadowOf(main).clickMenuItem(BluetoothFixRepair.menuExit);
		assertFalse(main.taskHandler.hasCallbacks(main.changeTasks));
		assertEquals(main.getString(R.string.btnExit_txt), message());
		assertFalse(main.isFinishing());
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitClosesAtOnceWhenUnlocked() {
		// When unlocked, Exit closes immediately without a dialog.
		unlock();
		BluetoothFixRepair main = start(BluetoothFixRepair.class);
		shadowOf(main).clickMenuItem(BluetoothFixRepair.menuExit);
		assertTrue(main.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
