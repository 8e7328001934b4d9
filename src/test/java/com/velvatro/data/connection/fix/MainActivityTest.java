/*
 * Checks MainActivity's settings screen under Robolectric. The interval field, the seconds and
 * minutes radio buttons and the airplane checkbox must open with defaults, or with the values
 * saved in the activity's preferences. Each change must be saved and turned into an intent for
 * dataConnectionFix. The started intents are read back in order from the activity's shadow, so a
 * test that triggers several starts must take them one by one to reach the latest.
 */
package com.velvatro.data.connection.fix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The interval as typed, in whichever unit the radio buttons select.
	 */
	private static String interval(Activity screen) {
		return ((EditText) screen.findViewById(R.id.editText)).getText().toString();
	}

	@Test
	public void opensWithDefaultsThenWithSavedChoices() {
		MainActivity screen = Robolectric.setupActivity(MainActivity.class);
		// Defaults: 30, in seconds, without airplane reset.
		assertEquals("30", interval(screen));
		assertTrue(((RadioButton) screen.findViewById(R.id.radios)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.airplanereset)).isChecked());

		// commit writes at once, so the next screen, which reads the same per-activity
		// preferences, opens with these values; minutes is stored as seconds = false.
		screen.getPreferences(Activity.MODE_PRIVATE).edit().putInt("interval", 5)
				.putBoolean("seconds", false).putBoolean("air", true).commit();
		screen = Robolectric.setupActivity(MainActivity.class);
		assertEquals("5", interval(screen));
		assertTrue(((RadioButton) screen.findViewById(R.id.radiom)).isChecked());
		assertFalse(((RadioButton) screen.findViewById(R.id.radios)).isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.airplanereset)).isChecked());
	}

	@Test
	public void enablingStartsTheServiceInSecondsAndSavesTheChoices() {
		MainActivity screen = Robolectric.setupActivity(MainActivity.class);
		((EditText) screen.findViewById(R.id.editText)).setText("5");
		screen.findViewById(R.id.enablefix).performClick();
		// Seconds is the default unit, so the typed 5 passes through unchanged.
		assertEquals(5, shadowOf(screen).getNextStartedService().getIntExtra("delay", 0));
		screen.findViewById(R.id.radiom).performClick();
		screen.findViewById(R.id.airplanereset).performClick();
		// Skips the intent sent by the minutes click; the airplane click sends the next one.
		shadowOf(screen).getNextStartedService();
		Intent started = shadowOf(screen).getNextStartedService();
		assertEquals(dataConnectionFix.class.getName(), started.getComponent().getClassName());
		// 5 minutes becomes 300 seconds in the delay extra, while the saved interval keeps the
		// typed 5.
		assertEquals(300, started.getIntExtra("delay", 0));
		assertTrue(started.getBooleanExtra("airplane", false));
		SharedPreferences saved = screen.getPreferences(Activity.MODE_PRIVATE);
		assertEquals(5, saved.getInt("interval", 0));
		assertFalse(saved.getBoolean("seconds", true));
		assertTrue(saved.getBoolean("air", false));

		// A second click on the enable box stops the service.
		screen.findViewById(R.id.enablefix).performClick();
		assertEquals(dataConnectionFix.class.getName(),
				shadowOf(screen).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void emptyIntervalLeavesTheServiceAndADigitKeySavesTheInterval() {
		MainActivity screen = Robolectric.setupActivity(MainActivity.class);
		EditText field = screen.findViewById(R.id.editText);
		field.setText("");
		screen.findViewById(R.id.enablefix).performClick();
		// Neither a start nor a stop intent is sent while the interval is empty.
		assertNull(shadowOf(screen).getNextStartedService());
		assertNull(shadowOf(screen).getNextStoppedService());

		field.setText("10");
		// A digit key release saves the field's whole text and sends a start intent with it, here
		// 10, in seconds.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
		assertEquals(10, screen.getPreferences(Activity.MODE_PRIVATE).getInt("interval", 0));
		assertEquals(10, shadowOf(screen).getNextStartedService().getIntExtra("delay", 0));

		field.setText("45");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		assertEquals(45, screen.getPreferences(Activity.MODE_PRIVATE).getInt("interval", 0));
		assertEquals(45, shadowOf(screen).getNextStartedService().getIntExtra("delay", 0));
	}
}
