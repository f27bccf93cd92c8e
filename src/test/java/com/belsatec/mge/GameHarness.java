/*
 * Base of every test. startGame clears the static singletons that survive between tests in one JVM
 * and builds MgeAndroidActivity afresh, and engine() turns the log under the MgeEngine tag into
 * the list of engine calls. The other helpers run the main looper, refuse network on it, search
 * view trees and trap System.exit.
 */
package com.belsatec.mge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as a fresh process would, and reads what the engine stand-in received. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
	protected ActivityController<MgeAndroidActivity> controller;
	protected MgeAndroidActivity activity;

	@Before
	public void startGame() {
		// Without these resets the new activity would reuse the previous test's platform, file
		// system and renderer state.
		GamePlatform.mInstance = null;
		MgeFileSystem.mInstance = null;
		MgeGLRenderer.m_bCreated = false;
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(MgeAndroidActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Captured once at class load, so restoring always returns the JVM's own selector.
	 */
	private static final ProxySelector JVM_PROXIES = ProxySelector.getDefault();

	@After
	public void allowNetworkAnywhere() {
		ProxySelector.setDefault(JVM_PROXIES);
	}

	/** As on a device, a URL connection opened on the main thread throws NetworkOnMainThreadException. */
	protected static void refuseNetworkOnMainThread() {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only the main looper's thread is refused; other threads connect directly.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					throw new NetworkOnMainThreadException();
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/** Runs the main looper until done holds, while other threads do their work. */
	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 seconds; on timeout it returns quietly, so callers
		// assert the condition again.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		// A last idle runs UI work posted just as the condition became true.
		idle();
	}

	protected static List<String> engine() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MgeEngine")) {
			calls.add(item.msg);
		}
		return calls;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth-first with the root included; the first match wins, and null means none.
	 */
	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static <T extends View> T find(Dialog dialog, Class<T> type) {
		return find(dialog.getWindow().getDecorView(), type);
	}

	/** Runs action, which must end the process with System.exit(0); the exit is trapped. */
	protected static void assertExits(Runnable action) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			// fail throws an AssertionError, which the catch below does not take.
			fail("the game did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in every case so later tests run without it.
			System.setSecurityManager(null);
		}
	}
}
