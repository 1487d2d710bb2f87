/*
 * Shows the host side of the SDK: HostActivity calls MsjSdkUtils.setMsjSdk in onCreate, and the
 * test plays Android's part by making that activity the top task and starting the service the SDK
 * queued. It then prints the button's size and window position from the newest overlay, clicks the
 * button and runs the offers activity that the click started.
 */
package com.nortazo.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.*;
import android.os.Bundle;
import android.view.*;
import android.view.WindowManager.LayoutParams;

import com.nortazo.sdk.*;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The README's example: a host app's Activity sets up the SDK; Robolectric does Android's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleHost {
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			MsjSdkUtils.setMsjSdk(this, 0);
		}
	}

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(HostActivity.class).setup();
		RunningTaskInfo task = new RunningTaskInfo();
		// The top task must be in this app's package for the poll to show the button, as
		// MsjSdkTest checks.
		task.topActivity = new ComponentName(app, HostActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Android starts the service that the SDK asked for; its start runs the first poll.
		Robolectric.buildService(MsjSdkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The last view in the list is the one added most recently.
		ViewGroup overlay = (ViewGroup) wm.getViews().get(wm.getViews().size() - 1);
		LayoutParams window = (LayoutParams) overlay.getLayoutParams();
		View button = overlay.getChildAt(0);
		System.out.println("Button: " + button.getLayoutParams().width + "x" + button.getLayoutParams().height
				+ " px at x " + window.x + ", y " + window.y + ", " + (overlay.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		// performClick runs the click listener at once, so no looper idling is needed before the
		// started activity is read.
		button.performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(MsjSdkActivity.class, opened).setup();
		System.out.println("Opened: " + opened.getComponent().getClassName());
	}
}
