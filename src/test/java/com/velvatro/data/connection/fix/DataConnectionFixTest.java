package com.velvatro.data.connection.fix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DataConnectionFixTest {
	/**
	 * Every service the test starts, so the teardown can destroy any that are left running.
	 */
	private final List<ServiceController<dataConnectionFix>> started = new ArrayList<>();

	@After
	public void stopServices() {
		// Restores the answering host, which tests that leave ping.host alone, such as the
		// no-repair one, expect.
		System.setProperty("ping.host", "127.0.0.1");
		// Destroying ends each worker loop, as stoppingTheServiceEndsItsLoop checks, so no thread
		// outlives its test.
		for (ServiceController<dataConnectionFix> controller : started)
			controller.destroy();
	}

	/** Starts the service from the intent that the screen hands over, as Android would. */
	private dataConnectionFix startWithAirplane() {
		MainActivity screen = Robolectric.setupActivity(MainActivity.class);
		// Clicks only when unchecked, because a click toggles and a later screen in the same test
		// may open with the choice already saved as checked.
		if (!((CheckBox) screen.findViewById(R.id.airplanereset)).isChecked())
			screen.findViewById(R.id.airplanereset).performClick();
		screen.findViewById(R.id.enablefix).performClick();
		// The start intent carries the chosen delay and airplane flag, so the service receives
		// exactly what the screen would send.
		Intent intent = shadowOf(screen).getNextStartedService();
		ServiceController<dataConnectionFix> controller =
				Robolectric.buildService(dataConnectionFix.class, intent).create().startCommand(0, 1);
		started.add(controller);
		return controller.get();
	}

	private static String text(dataConnectionFix service) {
		// Throws a NullPointerException if the service has not yet posted a foreground
		// notification.
		return shadowOf(service).getLastForegroundNotification().extras
				.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static List<Integer> airplaneStates() {
		List<Integer> states = new ArrayList<>();
		// Broadcasts are recorded app-wide, so the list holds every toggle sent during the test,
		// in order; one repair gives [1, 0], on then off.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication())
				.getBroadcastIntents())
			if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(sent.getAction()))
				states.add(sent.getIntExtra("state", -1));
		return states;
	}

	/**
	 * Waits until the worker is in the given state: WAITING while its ping runs, TIMED_WAITING
	 * once its first check is done and it sleeps.
	 */
	private static void await(dataConnectionFix service, Thread.State state)
			throws InterruptedException {
		// 200 polls of 50 ms give about ten seconds before the assertion fails, reporting the last
		// state seen.
		for (int i = 0; i < 200 && service.thread.getState() != state; i++)
			Thread.sleep(50);
		assertEquals(state, service.thread.getState());
	}

	@Test
	public void foregroundNotificationCountsFixesAndOpensTheScreen() {
		dataConnectionFix service = startWithAirplane();
		Notification note = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.ic_launcher, note.icon);
		assertEquals("Data Connection Fix",
				note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("fixed the connection 0 times", text(service));
		// Tapping the notification must open the settings screen.
		assertEquals(MainActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void stoppingTheServiceEndsItsLoop() throws InterruptedException {
		dataConnectionFix service = startWithAirplane();
		// Destroyed while the ping is still running, so the loop must end even in the middle of a
		// check.
		await(service, Thread.State.WAITING);
		// Removed from the list first so the teardown does not destroy it a second time.
		started.remove(0).destroy();
		service.thread.join(10000);
		assertFalse(service.thread.isAlive());
	}

	private static void awaitOneFix(dataConnectionFix service) throws InterruptedException {
		// Same ten-second polling as await, but on the count shown in the notification text.
		for (int i = 0; i < 200 && !text(service).endsWith(" 1 times"); i++)
			Thread.sleep(50);
		assertEquals("fixed the connection 1 times", text(service));
	}

	@Test
	public void changingASettingWhileEnabledEndsTheEarlierLoop() throws InterruptedException {
		MainActivity screen = Robolectric.setupActivity(MainActivity.class);
		((EditText) screen.findViewById(R.id.editText)).setText("1");
		screen.findViewById(R.id.enablefix).performClick();
		ServiceController<dataConnectionFix> controller = Robolectric.buildService(
				dataConnectionFix.class, shadowOf(screen).getNextStartedService()).create()
				.startCommand(0, 1);
		started.add(controller);
		Thread first = controller.get().thread;
		// Changing a choice while enabled makes the screen send a fresh start intent, which goes
		// to the same service as startId 2.
		screen.findViewById(R.id.airplanereset).performClick();
		controller.withIntent(shadowOf(screen).getNextStartedService()).startCommand(0, 2);
		first.join(10000);
		assertFalse(first.isAlive());
		// The field now holds the replacement worker, which must keep running.
		assertTrue(controller.get().thread.isAlive());
	}

	@Test
	public void failingPingTogglesAirplaneModeAndCountsTheFix() throws InterruptedException {
		// Names under .invalid never resolve, so the ping fails.
		System.setProperty("ping.host", "nohost.invalid");
		awaitOneFix(startWithAirplane());
		// One repair turns airplane mode on (1) and then back off (0).
		assertEquals(List.of(1, 0), airplaneStates());
	}

	@Test
	public void repairsWhenMobileIsDownWithNoReasonOrHasNoInfo() throws InterruptedException {
		System.setProperty("ping.host", "nohost.invalid");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Disconnected with no reason set, which must still count as a fault.
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE))
				.setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		awaitOneFix(startWithAirplane());

		// a device without mobile network info, on wifi
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		awaitOneFix(startWithAirplane());
		// Both services' toggles, in the order they were sent.
		assertEquals(List.of(1, 0, 1, 0), airplaneStates());
	}

	@Test
	public void noRepairInACallWhenPingAnswersOrWithNoNetwork() throws InterruptedException {
		// ping answers (127.0.0.1)
		await(startWithAirplane(), Thread.State.TIMED_WAITING);

		// a call is active
		System.setProperty("ping.host", "nohost.invalid");
		Context app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setMode(AudioManager.MODE_IN_CALL);
		// The ping fails here, but an active call must hold off the repair.
		await(startWithAirplane(), Thread.State.TIMED_WAITING);
		// Normal mode again, so the next case tests only the network state.
		audio.setMode(AudioManager.MODE_NORMAL);

		// no network: mobile data disabled, no wifi
		ConnectivityManager connectivity =
				(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		// NetworkInfo.getReason() returns this field; a dataDisabled reason together with
		// unavailable wifi is the no-network case that must not be repaired.
		ReflectionHelpers.setField(mobile, "mReason", "dataDisabled");
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setAvailableStatus(false);
		await(startWithAirplane(), Thread.State.TIMED_WAITING);

		assertTrue(airplaneStates().isEmpty());
		// Each of the three services must have counted no fix.
		for (ServiceController<dataConnectionFix> controller : started)
			assertEquals(0, controller.get().fixcount);
	}
}
