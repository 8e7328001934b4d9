/*
 * Lets the user set a check interval, its unit (seconds or minutes) and whether to reset through
 * airplane mode, stores these in the activity's private preferences, and starts or stops the
 * dataConnectionFix service with them as intent extras. Each listener on the checkboxes, the radio
 * buttons and the text field saves its own value and then calls changeService. changeService
 * rebuilds the intent from the current widgets. It starts the service when the enable box is
 * checked and stops it otherwise. Handlers take a fresh editor from the shared static preferences
 * before each write.
 */
package com.velvatro.data.connection.fix;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {
	/**
	 * Interval as typed; when minutes is set, changeService multiplies it by 60, so 5 becomes a
	 * delay of 300 seconds.
	 */
	int delay = 30;
	private CheckBox chkEnable;
	private CheckBox chkplane;
	Intent fService;
	boolean plane = false;
	boolean minutes;
	static SharedPreferences settings;
	static SharedPreferences.Editor editor;
	Button button;
	private EditText edittext;
	private RadioButton radiomButton;
	private RadioButton radiosButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must run before the service check below, which ticks chkEnable; addKeyListener and
		// addradioListener likewise bind edittext and the radio buttons before the stored values
		// are applied to them.
		addCheckBoxListener();

		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// A running service only ticks the box; fService stays null until changeService creates
		// it.
		if (!isMyServiceRunning())
			fService = new Intent(this, dataConnectionFix.class);
		else
			chkEnable.setChecked(true);

		addKeyListener();

		addradioListener();

		settings = getPreferences(Activity.MODE_PRIVATE);

		editor = settings.edit();

		edittext.setText("30");

		// Defaults on a first run are seconds, an interval of 30 and no airplane reset.
		boolean air = settings.getBoolean("air", false);

		boolean sec = settings.getBoolean("seconds", true);

		int intrvl = settings.getInt("interval", 30);
		if (!sec) {
			radiomButton.setChecked(true);
			minutes = true;
		}
		if (air) {
			chkplane.setChecked(true);
			plane = true;
		}
		edittext.setText(String.valueOf(intrvl));
	}

	private void addradioListener() {
		try {
			radiomButton = findViewById(R.id.radiom);
			radiosButton = findViewById(R.id.radios);
			radiomButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The unit is stored inverted as "seconds" and applied to the service at once.
					minutes = true;
					editor = settings.edit();
					editor.putBoolean("seconds", false);
					editor.commit();
					changeService();
				}
			});
			radiosButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					minutes = false;

					editor = settings.edit();
					editor.putBoolean("seconds", true);
					editor.commit();
					changeService();
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Matches by class name over all running services; any failure reads as not running, which
	 * leaves the enable box unticked.
	 */
	private boolean isMyServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if (dataConnectionFix.class.getName().equals(
						service.service.getClassName())) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public void addKeyListener() {
		try {
			edittext = findViewById(R.id.editText);
			edittext.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key-up of a digit saves and reapplies, so deleting digits stores
					// nothing until a digit is typed or changeService runs again.
					if ((event.getAction() == KeyEvent.ACTION_UP)
							&& (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
						settings = getPreferences(Activity.MODE_PRIVATE);
						editor = settings.edit();
						editor.putInt("interval",
								Integer.parseInt(edittext.getText().toString()));
						editor.commit();
						changeService();
					}
					return false;
				}
			});
		} catch (Exception e) {
		}
	}

	private void addCheckBoxListener() {
		chkEnable = findViewById(R.id.enablefix);
		chkplane = findViewById(R.id.airplanereset);
		chkplane.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				plane = chkplane.isChecked();
				settings = getPreferences(Activity.MODE_PRIVATE);
				editor = settings.edit();
				editor.putBoolean("air", chkplane.isChecked());
				editor.commit();
				changeService();
			}
		});
		chkEnable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The enable box stores nothing itself; changeService persists all three values
				// only when it starts the service.
				changeService();
			}
		});
	}

	private void changeService() {
		try {
			if (fService == null)
				fService = new Intent(this, dataConnectionFix.class);
			// An empty field keeps the previous delay in the extra.
			if (edittext.getText().length() != 0)
				delay = Integer.parseInt(edittext.getText().toString());
			if (minutes)
				fService.putExtra("delay", delay * 60);
			else
				fService.putExtra("delay", delay);
			fService.putExtra("airplane", plane);
			if (chkEnable.isChecked()) {
				settings = getPreferences(Activity.MODE_PRIVATE);
				editor = settings.edit();
				editor.putBoolean("air", chkplane.isChecked());
				editor.putBoolean("seconds", !minutes);
				editor.putInt("interval",
						Integer.parseInt(edittext.getText().toString()));
				editor.commit();
				startService(fService);
			} else {
				stopService(fService);
			}
		} catch (Exception E) {
			// an empty or invalid interval leaves the service unchanged
		}
	}
}
