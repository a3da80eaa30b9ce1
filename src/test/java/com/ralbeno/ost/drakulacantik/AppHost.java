/*
 * Keeps static state that outlives single tests: one created instance per service class and a
 * running start id. install resets the broadcast manager and that map, then registers each bound
 * service's binder so Robolectric's bindService hands screens the same instances. The pump methods
 * drive the main looper, deliver recorded startService intents to those instances through
 * onStartCommand and watch IntentService workers, looping until a condition holds or activity
 * stops.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the start command: the services that the app starts get
 * their intents delivered to one real instance each, and the services the screens bind are bound.
 */
final class AppHost {
	/**
	 * Filled lazily by service(); started and bound requests for a class reach the same instance.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Never reset, so start ids stay distinct across the whole run.
	 */
	private static int startId;

	private AppHost() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Registers the binders of the bound services; call before a screen starts. A fresh
	 * LocalBroadcastManager keeps screens that earlier tests left running from hearing this test's broadcasts.
	 */
	static void install() {
		try {
			// Clearing the support library's private singleton makes the next getInstance create a
			// fresh manager with no receivers.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Must precede bindable, which fills the map again with new instances.
		services.clear();
		bindable(AudioService.class, "com.ralbeno.ost.drakulacantik.audio.action.START");
		bindable(AudioService.class, "com.ralbeno.ost.drakulacantik.audio.action.PLAY");
		bindable(AudioCacheService.class, null);
	}

	private static void bindable(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app(), cls);
		// onBind runs once here, creating the service if needed; its binder is what every matching
		// bindService then returns.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls),
				service(cls).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			// create() runs onCreate only; onStartCommand comes later, from pump.
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/**
	 * Runs the main looper and hands on started services until done holds; fails after 20 s, naming
	 * what it waited for.
	 */
	static void pumpUntil(String what, BooleanSupplier done) {
		pump(what, done, 0);
	}

	/** Runs the main looper and hands on started services until nothing has happened for quietMillis. */
	static void pump(long quietMillis) {
		pump(null, null, quietMillis);
	}

	static void pump() {
		pump(300);
	}

	private static void pump(String what, BooleanSupplier done, long quietMillis) {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		// With done, the loop ends when it holds; without it, the loop ends once quietMillis pass
		// with no activity. Past 20 s a quiet wait simply returns.
		while (done == null ? System.currentTimeMillis() - quietSince < quietMillis : !done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				if (done == null) {
					return;
				}
				throw new AssertionError("timed out waiting for " + what);
			}
			// Sampled before idle() runs, so work queued by this pass still restarts the quiet
			// clock.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || workerBusy();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app()).getNextStartedService();
			// Robolectric records every bindService as a start too: the screens' bind intents are passed over.
			if (intent != null && !isBindIntent(intent)) {
				try {
					// Delivered with flags 0 and the next start id.
					service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
							.onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			if (busy || intent != null) {
				quietSince = System.currentTimeMillis();
			} else {
				try {
					// Sleeping only while nothing happened gives worker and server threads time to
					// run.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private static boolean isBindIntent(Intent intent) {
		String cls = intent.getComponent().getClassName();
		// AudioCacheService intents without an action and AudioService START intents count as
		// binds; every other intent is delivered.
		return cls.equals(AudioCacheService.class.getName()) ? intent.getAction() == null
				: cls.equals(AudioService.class.getName()) && intent.getAction().endsWith(".audio.action.START");
	}

	/** True while an IntentService's worker thread runs or has work queued. */
	private static boolean workerBusy() {
		for (Service service : services.values()) {
			if (service instanceof IntentService) {
				try {
					Field field = IntentService.class.getDeclaredField("mServiceLooper");
					field.setAccessible(true);
					Looper looper = (Looper) field.get(service);
					Thread.State state = looper.getThread().getState();
					// A worker blocked in a socket read stays RUNNABLE and counts as busy, so
					// pump() cannot go quiet while a server reply is stalled.
					if (!looper.getQueue().isIdle() || state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) {
						return true;
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return false;
	}

}
