package com.ralbeno.ost.drakulacantik;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the start command: the services that the app starts get
 * their intents delivered to one real instance each, and the services the screens bind are bound.
 */
final class AppHost {
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static int startId;

	private AppHost() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the binders of the bound services; call before a screen starts. */
	static void install() {
		services.clear();
		bindable(AudioService.class, "com.ralbeno.ost.drakulacantik.audio.action.START");
		bindable(AudioService.class, "com.ralbeno.ost.drakulacantik.audio.action.PLAY");
		bindable(AudioCacheService.class, null);
	}

	private static void bindable(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app(), cls);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls),
				service(cls).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Runs the main looper and hands on started services until nothing has happened for quietMillis. */
	static void pump(long quietMillis) {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		while (System.currentTimeMillis() < end) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app()).getNextStartedService();
			// Robolectric records every bindService as a start too: the bind intents (no action, or START) are passed over.
			if (intent != null && intent.getAction() != null && !intent.getAction().endsWith(".audio.action.START")) {
				busy = true;
				try {
					service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
							.onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			if (busy || intent != null) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= quietMillis) {
				return;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	static void pump() {
		pump(300);
	}
}
