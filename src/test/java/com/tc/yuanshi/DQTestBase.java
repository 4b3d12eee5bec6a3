package com.tc.yuanshi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.tc.yuanshi.activity.DQCoverActivity;
import com.tc.yuanshi.server.DQStubServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher would: the stub server, DQService's binding as the system hands it
 * over, then DQCoverActivity through its splash.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DQTestBase {
	protected DQApplication app;

	@Before
	public void setUpApp() throws Exception {
		DQStubServer.start(18080);
		app = (DQApplication) RuntimeEnvironment.getApplication();
		ComponentName service = new ComponentName(app, DQService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(service,
				Robolectric.setupService(DQService.class).onBind(new Intent()));
	}

	/** Runs the splash (and its 500 ms delay) and answers the activity it opens, set up. */
	protected Activity launch(Intent intent) {
		ActivityController<DQCoverActivity> cover = Robolectric.buildActivity(DQCoverActivity.class, intent).setup();
		idle(Duration.ofMillis(600));
		Intent next = shadowOf(cover.get()).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(activityClass(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	protected static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper run for the given time, waiting for background work to post back. */
	protected static void idle(Duration duration) {
		ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until background tasks have posted their results. */
	protected static void settle() {
		for (int i = 0; i < 50; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
