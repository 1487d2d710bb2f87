/*
 * Drives the SDK under Robolectric: each test calls MsjSdkUtils.setMsjSdk or startService, then
 * start() builds MsjSdkService from the intent that call queued and reads the overlays from the
 * shadow window manager. The static flags on MsjSdkActivity, MsjSdkService and TheConnect are
 * shared between tests, so setUp resets them and makes this app the top task. System.out is
 * captured so the TheConnect stub's printed calls can be checked. poll() advances the main looper
 * by one second so that the service's delayed checks run before visibility is read.
 */
package com.nortazo.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.*;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.view.WindowManager.LayoutParams;

import com.haier.TheConnect;

import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/**
 * The qualifiers give a 360x640 dp screen at xhdpi, which is twice density, so 720x1280 px; the
 * position checks rely on this.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MsjSdkTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PrintStream stdout = System.out;
	/**
	 * Collects everything the TheConnect stub prints, and tests search it for the calls the SDK
	 * made.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Set by start() so that tearDown can destroy the last service built; it is null when there is
	 * none.
	 */
	private ServiceController<MsjSdkService> service;

	@Before
	public void setUp() {
		// These statics outlive a test, so each one is reset to the state in which the button
		// should show.
		MsjSdkActivity.isShow = false;
		MsjSdkService.whichBtn = 0;
		TheConnect.showAd = true;
		TheConnect.updateStatus = 1;
		// Autoflush sends each println to the buffer at once.
		System.setOut(new PrintStream(out, true));
		onTop(app.getPackageName());
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		// A test that destroys the service itself sets this to null, so the service is not
		// destroyed twice.
		if (service != null) service.destroy();
	}

	@Test
	public void setMsjSdkAsksTheAdSdkRecordsThePositionAndStartsTheService() {
		MsjSdkUtils.setMsjSdk(host(), 1);
		// The newline shows that getPushAd came straight after the update callback with status 1,
		// with no update dialog between them.
		assertTrue(out.toString().contains("update: status 1\ngetPushAd"));
		assertEquals(1, MsjSdkService.whichBtn);
		// setMsjSdk only queues the service start, and nothing runs the service until start().
		assertEquals(MsjSdkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void onlyUpdateStatusZeroShowsTheUpdateDialog() {
		// In the stub, 0 is the only status that means an update exists; the host is a plain
		// Activity, hence the printed class name.
		TheConnect.updateStatus = 0;
		MsjSdkUtils.setMsjSdk(host(), 0);
		assertTrue(out.toString().contains("showUpdateDialog: android.app.Activity"));
		out.reset();
		TheConnect.updateStatus = 2;
		MsjSdkUtils.setMsjSdk(host(), 0);
		assertFalse(out.toString().contains("showUpdateDialog"));
	}

	@Test
	public void eachPositionGetsItsStripAsANonFocusableSystemAlert() {
		MsjSdkUtils.setMsjSdk(host(), 0);
		LayoutParams left = (LayoutParams) start().get(0).getLayoutParams();
		assertEquals(LayoutParams.TYPE_SYSTEM_ALERT, left.type);
		// FLAG_HARDWARE_ACCELERATED is masked off so that only the focus and touch flags are
		// compared.
		assertEquals(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL, left.flags & ~LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// Position 0 sits at the left edge with y = (1280 - 50) / 2 - 90 = 615 - 90 = 525, and its
		// button is 60x180 px.
		assertEquals(Arrays.asList(Gravity.LEFT | Gravity.TOP, 0, (1280 - 50) / 2 - 90, 60, 180),
				Arrays.asList(left.gravity, left.x, left.y, button().getLayoutParams().width, button().getLayoutParams().height));
		// get(0) is the new strip only because a repeated start leaves a single overlay, as the
		// next test checks.
		MsjSdkUtils.setMsjSdk(host(), 1);
		LayoutParams bottom = (LayoutParams) start().get(0).getLayoutParams();
		// Position 1 goes to the bottom-right corner with the button turned on its side, at 180x60
		// px.
		assertEquals(Arrays.asList(Gravity.RIGHT | Gravity.BOTTOM, 180, 60),
				Arrays.asList(bottom.gravity, button().getLayoutParams().width, button().getLayoutParams().height));
	}

	@Test
	public void aRepeatedStartReplacesTheOverlayAndAStartAfterDestroyBuildsItAgain() {
		MsjSdkUtils.startService(app);
		View first = start().get(0);
		MsjSdkUtils.startService(app);
		List<View> overlays = start();
		assertEquals(1, overlays.size());
		assertNotSame(first, overlays.get(0));
		// Destroying must cancel the pending poll (message 0) and remove the overlay.
		service.destroy();
		assertFalse(service.get().handler.hasMessages(0));
		service = null;
		assertTrue(overlays().isEmpty());
		MsjSdkUtils.startService(app);
		assertEquals(1, start().size());
	}

	@Test
	public void thePollShowsTheButtonOnlyOverThisAppWithAdsOnAndNoOffersScreen() {
		MsjSdkUtils.startService(app);
		View overlay = start().get(0);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The button should stay visible only while the ad switch is on, this app's package is the
		// top task and the offers screen is not showing.
		TheConnect.showAd = false;
		assertEquals(View.GONE, poll(overlay));
		TheConnect.showAd = true;
		onTop("com.other.app");
		assertEquals(View.GONE, poll(overlay));
		// An empty task list counts as not being on top.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		assertEquals(View.GONE, poll(overlay));
		onTop(app.getPackageName());
		assertEquals(View.VISIBLE, poll(overlay));
		MsjSdkActivity.isShow = true;
		assertEquals(View.GONE, poll(overlay));
	}

	@Test
	public void touchingSwapsInThePressedImageAndTheClickStillGoesThrough() throws Exception {
		MsjSdkUtils.setMsjSdk(host(), 1);
		start();
		assertImage("reco_bottom_n.png");
		button().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertImage("reco_bottom_s.png");
		button().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertImage("reco_bottom_n.png");
		// The View posts its click to the main looper on ACTION_UP, so the looper is idled before
		// the started activity is read.
		ShadowLooper.idleMainLooper();
		assertEquals(MsjSdkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOffersScreenHidesTheButtonUntilItIsLeftAndComeBackTo() {
		MsjSdkUtils.startService(app);
		View overlay = start().get(0);
		button().performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The flags must be exactly FLAG_ACTIVITY_NEW_TASK, which starting an Activity from a
		// non-Activity context requires.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		ActivityController<MsjSdkActivity> offers = Robolectric.buildActivity(MsjSdkActivity.class, intent).setup();
		assertTrue(out.toString().contains("showAppOffers: " + MsjSdkActivity.class.getName()));
		assertEquals(View.GONE, poll(overlay));
		// Coming back to the screen after leaving it should finish the screen and let the button
		// show again.
		offers.pause().resume();
		assertTrue(offers.get().isFinishing());
		assertEquals(View.VISIBLE, poll(overlay));
		// A second offers screen that runs through to destroy must leave isShow false.
		Robolectric.buildActivity(MsjSdkActivity.class, intent).setup().pause().stop().destroy();
		assertFalse(MsjSdkActivity.isShow);
	}

	private Activity host() {
		// The host is created but never started or resumed.
		return Robolectric.buildActivity(Activity.class).create().get();
	}

	private void onTop(String packageName) {
		RunningTaskInfo task = new RunningTaskInfo();
		// Only the package varies between tests; "Top" is an arbitrary class name.
		task.topActivity = new ComponentName(packageName, "Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Starts the service from the intent that the SDK sent, as Android would; returns the overlays. */
	private List<View> start() {
		// getNextStartedService consumes the queued intent, so each call needs a fresh setMsjSdk
		// or startService first; startCommand(0, 1) passes no flags and start id 1.
		service = Robolectric.buildService(MsjSdkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return overlays();
	}

	private List<View> overlays() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private int poll(View overlay) {
		// Runs every main-looper message that falls due within one second of virtual time.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return overlay.getVisibility();
	}

	private View button() {
		return ((ViewGroup) overlays().get(0)).getChildAt(0);
	}

	private void assertImage(String name) throws IOException {
		BitmapDrawable shown = (BitmapDrawable) button().getBackground();
		// sameAs compares pixels, so the drawable shown must match the decoded asset exactly.
		assertTrue(name, shown.getBitmap().sameAs(BitmapFactory.decodeStream(app.getAssets().open(name))));
	}
}
