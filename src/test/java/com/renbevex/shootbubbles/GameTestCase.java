/*
 * Base for the Robolectric tests. Each test gets a copy of the sample push-server folder in a
 * temporary folder and a PushServer serving it, reached through the JVM's HTTP proxy properties.
 * It also gets cleared manager singletons and store, and AsyncTasks running on a real background
 * thread. launch() sets up GameActivity, then settle() waits for the downloads and their
 * main-thread callbacks. relaunch() destroys, clears process state and launches again, keeping the
 * downloaded files. badge() and interstitial() find the promotion views by their layout type.
 */
package com.renbevex.shootbubbles;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renbevex.shootbubbles.util.IabHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The host's side of a run: a fresh game process, the push server stand-in behind the proxy setting,
// and GameActivity started as Android starts it.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
	protected static final String CONFIG = "push.com.renbevex.shootbubbles.1.0.en.xml";
	/**
	 * Static, so all tests in the JVM share it. Its single thread runs tasks one at a time, in the
	 * order they were handed over.
	 */
	private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
	/**
	 * Counts tasks that are queued or running; settle() takes zero to mean background work is
	 * done.
	 */
	private final AtomicInteger runningTasks = new AtomicInteger();

	@Rule
	public TemporaryFolder serverRoot = new TemporaryFolder();
	protected PushServer server;
	protected ActivityController<GameActivity> controller;

	@Before
	public void startHost() throws Exception {
		// Undecodable bytes then give a null bitmap, which iconThatIsNotAnImageIsDeleted depends
		// on.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// AsyncTasks run one at a time on a background thread, as execute() runs them, counted for settle()
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted before the hand-off, so settle() cannot see zero between execute() and the
			// task starting.
			runningTasks.incrementAndGet();
			BACKGROUND.execute(() -> {
				try {
					task.run();
				} finally {
					runningTasks.decrementAndGet();
				}
			});
		});
		// Runs before each test, clearing what the previous test left in static state.
		newProcess();
		Path sample = Paths.get(System.getProperty("push.server.root"));
		try (Stream<Path> files = Files.walk(sample)) {
			// Files.walk lists each folder before its contents. Copying a folder creates it empty,
			// so the files inside it then have a parent. The sample root maps to serverRoot, which
			// already exists and is skipped.
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = serverRoot.getRoot().toPath().resolve(sample.relativize(from).toString());
				if (!Files.isDirectory(to)) {
					Files.copy(from, to);
				}
			}
		}
		server = new PushServer(serverRoot.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port is known only now, because port 0 let the system pick a free one.
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	// a new game process: the managers' singletons, native state and the store start empty;
	// the wall clock reads the real date, as a device's does
	private void newProcess() throws Exception {
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		for (Class<?> manager : new Class<?>[] { AppPushManager.class, GooglePlayIABManager.class, AdsManager.class }) {
			// instance_ is private in each manager, so reflection nulls it. createInstance builds
			// only when the field is null, so without this the next launch would keep the previous
			// activity.
			Field instance = manager.getDeclaredField("instance_");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		ShadowGooglePlayIABManager.reset();
		ShadowAppPushManager.dialogsShown = 0;
		// The stub store is static and would otherwise carry prices and purchases over from the
		// previous test.
		IabHelper.CATALOGUE.clear();
		IabHelper.OWNED.clear();
	}

	@After
	public void stopHost() {
		server.stop();
	}

	protected GameActivity launch() {
		// setup() runs create, start, postCreate, resume and visible. settle() then lets the
		// launch's downloads and callbacks finish before the activity is returned.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		settle();
		return controller.get();
	}

	// a later start of the game in a new process, with the files it downloaded before
	protected GameActivity relaunch() throws Exception {
		// Only static state is reset. The application's files dir stays for the whole test, so the
		// relaunch sees the earlier downloads.
		controller.pause().stop().destroy();
		newProcess();
		return launch();
	}

	// Runs the AsyncTasks and what they post to the main thread until nothing is left to do.
	protected void settle() {
		// Up to 500 passes of 10 ms, about five seconds, before failing. Each pass idles the main
		// looper first, so callbacks from finished tasks run. It returns only when no task is
		// counted and the looper has nothing pending. A task that posts after the check is caught
		// on the next pass.
		for (int i = 0; i < 500; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			if (runningTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("background work did not finish");
	}

	/**
	 * Replaces every occurrence in the served copy. If from is absent, the file is left unchanged
	 * without error.
	 */
	protected void editConfig(String from, String to) throws Exception {
		Path config = new File(serverRoot.getRoot(), CONFIG).toPath();
		String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
		Files.write(config, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the first direct child of the content frame that has the given type. The badge's
	 * LinearLayout and the interstitial's RelativeLayout are told apart only by that type.
	 */
	private ViewGroup contentChild(Class<?> type) {
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); ++i) {
			if (type.isInstance(content.getChildAt(i))) {
				return (ViewGroup) content.getChildAt(i);
			}
		}
		return null;
	}

	protected ImageButton badge() {
		ViewGroup layout = contentChild(LinearLayout.class);
		// The badge button is the layout's first child.
		return layout == null ? null : (ImageButton) layout.getChildAt(0);
	}

	// the interstitial's background, holding its image and its close button, or null when none shows
	protected ViewGroup interstitial() {
		ViewGroup view = contentChild(RelativeLayout.class);
		return view == null ? null : (ViewGroup) view.getChildAt(0);
	}
}
