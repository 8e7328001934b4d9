/*
 * Runs as a foreground service that repeatedly checks whether a network is up while a ping fails,
 * and then resets the connection. onStart reads the delay in seconds and the airplane flag from
 * the intent, shows the notification and starts a worker thread, which checks at once and then
 * after each delay. A reset either switches mobile data off and on through ConnectivityManager's
 * hidden setter, or, when airplane is set and no call is active, flips airplane mode twice. It
 * then counts the fix, refreshes the notification and waits 90 seconds. The volatile running and
 * thread fields let onDestroy and a later onStart end older loops.
 */
package com.velvatro.data.connection.fix;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;

public class dataConnectionFix extends Service {
	/**
	 * Cleared by onDestroy and set again by each onStart; a loop tests it only between rounds, so
	 * a thread ends only after its current sleep.
	 */
	volatile boolean running = true;
	volatile Thread thread;
	/**
	 * Seconds between checks, from the "delay" extra; extras that lack it set 0, so checks then
	 * follow each other with only the ping time between them.
	 */
	int delay = 30;
	boolean airplane = false;
	/**
	 * Resets since this service instance was created, shown in the notification text.
	 */
	int fixcount = 0;

	/**
	 * Base context set in onStart; isCallActive and airplaneMode use it, so they can run only
	 * after a start.
	 */
	Context context;

	@Override
	public IBinder onBind(Intent arg) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		running = false;
	}

	private boolean checkConnectivity1() {
		Process ping;
		Boolean connected;

		try {
			// Sends four pings to the host named by the ping.host system property, or to a fixed
			// default; exit code 0 counts as connected.
			ping = Runtime.getRuntime().exec("ping -c 4 " + System.getProperty("ping.host", "8.8.8.8"));

			/* Did ping return? */
			if (ping == null) {
				connected = false;
			} else {
				/* Block until ping returns */
				ping.waitFor();

				int exit_value = ping.exitValue();
				// closes the process's streams
				ping.destroy();
				if (exit_value == 0) {
					connected = true;
				} else {
					connected = false;
				}
			}
		} catch (IOException e) {
			// A failed exec or an interrupted wait counts as not connected, which the worker
			// treats like a failed ping.
			e.printStackTrace();
			connected = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			connected = false;
		}

		return connected;
	}

	/**
	 * Reachable only if a TCP connection to port 80 of google.com opens; the socket is closed
	 * again in finally.
	 */
	private boolean checkConnectivity() {

		Socket socket = null;
		boolean reachable;
		try {
			socket = new Socket("google.com", 80);
			reachable = true;
		} catch (UnknownHostException e) {
			Log.d("ping", "unknown host");
			reachable = false;
		} catch (IOException e) {
			Log.d("ping", "io error");
			reachable = false;
		} finally {
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
				}
		}
		return reachable;
	}

	/**
	 * Returns true once the setter has been invoked and false only when no ConnectivityManager is
	 * available; reflection errors propagate to the worker loop, which logs them and goes on to
	 * the next round.
	 */
	private boolean setData(boolean t) throws SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		boolean result = false;
		ConnectivityManager dataManager;

		dataManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (dataManager != null) {
			// hidden API, reached through reflection
			Method dataMtd = ConnectivityManager.class.getDeclaredMethod(
					"setMobileDataEnabled", Boolean.TYPE);
			if (dataMtd != null) {
				dataMtd.setAccessible(true);
				dataMtd.invoke(dataManager, t);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Mobile counts as down only when disconnected with reason "dataDisabled", or when the device
	 * has no mobile network info. Any other mobile state, or available wifi, counts as connected,
	 * so the ping check still runs.
	 */
	private boolean isConnected() {
		boolean result = false;
		boolean mobileconnected = false;

		ConnectivityManager conMan = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobileState = mobile == null ? NetworkInfo.State.DISCONNECTED
					: mobile.getState();
			// A null state gives false, so that round skips the ping and the reset.
			if (mobileState != null) {
				NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				boolean isWifiEnabled = wifi != null && wifi.isAvailable();
				if (mobileState == NetworkInfo.State.DISCONNECTED
						&& (mobile == null || "dataDisabled".equals(mobile.getReason())))
					mobileconnected = false;
				else
					mobileconnected = true;
				if (isWifiEnabled || mobileconnected)
					result = true;
				else
					result = false;
			}
		}
		return result;
	}

	/**
	 * Only MODE_IN_CALL counts; any other audio mode lets the airplane reset go ahead.
	 */
	private boolean isCallActive() {
		AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return manager.getMode() == AudioManager.MODE_IN_CALL;
	}

	/**
	 * Inverts the current airplane setting and broadcasts the new state, so two calls restore the
	 * starting state; the worker spaces the two calls 3.5 s apart.
	 */
	private void airplaneMode() {
		boolean isEnabled = Settings.System.getInt(
				context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		if (!isEnabled) {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 1);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", 1);
			context.sendBroadcast(intent);
		} else {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", 0);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Uses id 214 every time, so each call replaces the single notification with the current
	 * fixcount; tapping it brings MainActivity to the top instead of stacking a new copy, and
	 * FLAG_NO_CLEAR keeps it from being swiped away.
	 */
	private void startFore() {
		Notification note = new Notification(R.drawable.ic_launcher,
				"Starting to monitor Connection", System.currentTimeMillis());
		Intent i = new Intent(this, MainActivity.class);

		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

		note.setLatestEventInfo(this, "Data Connection Fix",
				"fixed the connection " + fixcount + " times", pi);
		note.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(214, note);
	}

	@Override
	public void onStart(final Intent intent, final int startid) {
		startFore();
		
		context = getBaseContext();
		running = true;
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				delay = extras.getInt("delay");
				airplane = extras.getBoolean("airplane");
			}
		}

		// A new thread on every start; an older one ends its loop once it sees it was replaced, and
		// onDestroy stops the last.
		thread = new Thread() {
			// Skips the sleep on the first pass, so the first check runs right after a start.
			boolean first = true;

			public void run() {

				while (running && thread == this) {

					try {
						if (!first) {
							sleep(delay * 1000);
						} else {
							first = false;
						}

						// a network is up but the ping fails
						if (isConnected() && !checkConnectivity1()) {
							// toggle mobile data off and on again
							if (!airplane) {
								// Retries after a second only when no manager was available; the
								// retry's result is not checked.
								if (!setData(false)) {
									sleep(1000);
									setData(false);
								}

								if (!setData(true)) {
									sleep(1000);
									setData(true);
								}
								// Gives the data link time to come back before the fix is counted.
								sleep(2000);

								fixcount++;
								startFore();
							}else if (!isCallActive()) {
								// toggle airplane mode twice
								airplaneMode();
								sleep(3500);
								airplaneMode();								
								fixcount++;
								startFore();
							}
							// Cool-down after every failed check, including one where an active
							// call blocked the reset; with a delay of 30, the next ping comes
							// about 120 s later.
							sleep(1000 * 90);		
						}

					} catch (InterruptedException e) {
						// An interrupted sleep or a reflection failure is only logged; the loop
						// goes on with the next round while running is set and this thread is
						// still current.
						e.printStackTrace();

					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}

			}

		};
		thread.start();

	}
}
