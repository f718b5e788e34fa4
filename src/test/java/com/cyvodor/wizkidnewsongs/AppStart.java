/*
 * Runs one app screen under Robolectric and does the Android host's part by hand. It feeds fake
 * lengths and tags for the screen's tracks, builds the app's services and registers their binders
 * so bindService connects. Once the activity is set up, it hands each started service intent to
 * its service until nothing more happens. It then prints the window's visible texts, any showing
 * dialogs and toasts, and renders the window to a PNG. The test classes reuse giveMediaInfo,
 * registerServices, runHost and stopServices in this same order.
 */
package com.cyvodor.wizkidnewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start example: does the host's part for one screen and shows what the screen shows.
 * mvn -q test -Dtest=AppStart -Dscreen=MainActivity -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dscreen=Audio410469 ... for a playlist screen). Prints the screen and writes
 * target/screen-NAME.png. Not a test: its name matches none of surefire's patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication host = shadowOf(app);
	/**
	 * Services by class name, each built once. A name whose class cannot be loaded maps to null,
	 * so it is not looked up again.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Start ids passed to onStartCommand, counting up from 1 across the whole run.
	 */
	private int startId;
	/** Robolectric lists a bound intent with the started ones; binding starts nothing. */
	private final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());

	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "MainActivity");
		// A bare name is taken as a class in the app's package, and a dotted name is used as
		// given; "MainActivity" becomes the package name plus ".MainActivity".
		String className = name.contains(".") ? name : app.getPackageName() + "." + name;
		// Media info is keyed by the simple class name, which also prefixes the screen's track
		// arrays and names its asset folder.
		giveMediaInfo(className.substring(className.lastIndexOf('.') + 1));
		registerServices();

		// Services are registered before the activity is built, because its setup may already bind
		// and start them.
		Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).setup().get();
		runHost();

		System.out.println("== " + name + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		// Robolectric keeps dismissed dialogs in this list too, so only those still showing are
		// printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("-- dialog");
				print(dialog.getWindow().getDecorView(), "");
			}
		}
		for (Toast toast : host.getShownToasts()) {
			// Robolectric's toast shadow keeps the message in a field named text, which is read
			// here by reflection.
			System.out.println("-- toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		writePng(activity.getWindow().getDecorView(), new File("target/screen-" + name + ".png"));
	}

	/** The device's decoder's part: a length for each track, and its tags from the title array. */
	void giveMediaInfo(String screen) throws Exception {
		// The arrays are found by name as <screen>_track_files and <screen>_track_titles. A screen
		// without the files array has no tracks and gets nothing.
		int filesId = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
		int titlesId = app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName());
		if (filesId == 0) {
			return;
		}
		// A descriptor's source is its file and offset (by default the descriptor object, which a reopened asset never matches).
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				// /proc/self/fd/N links to the file that was opened, so two descriptors on the
				// same asset file and offset give the same key. Where that link cannot be read,
				// the descriptor's own text is used.
				return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))) + "@" + offset;
			} catch (Exception e) {
				return fd + "@" + offset;
			}
		});
		String[] files = app.getResources().getStringArray(filesId);
		// Without a titles array, each track's title is its file entry.
		String[] titles = titlesId != 0 ? app.getResources().getStringArray(titlesId) : files;
		for (int i = 0; i < files.length; i++) {
			DataSource[] sources;
			// A URL track is registered both as a string and as a Uri, so it matches whichever
			// form the screen opens it with.
			if (files[i].contains("://")) {
				sources = new DataSource[] { DataSource.toDataSource(files[i]), DataSource.toDataSource(app, Uri.parse(files[i])) };
			} else {
				// An asset track is registered both as the AssetFileDescriptor and as descriptor,
				// offset and length, matching both ways an asset can be handed to a player or
				// retriever.
				AssetFileDescriptor afd = app.getAssets().openFd(findAsset(screen, files[i]));
				sources = new DataSource[] { DataSource.toDataSource(afd), DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()) };
				afd.close();
			}
			for (DataSource source : sources) {
				// Every track gets the same fake length, 180000 ms, which the screen shows as
				// "3:00", plus a matching duration tag.
				ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(180000, 0));
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[i]);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
			}
		}
	}

	/** An asset track's file name is relative to its playlist's folder, under the screen's own. */
	private String findAsset(String dir, String file) throws Exception {
		// Searches the asset tree depth first from dir. The first path that ends in "/file", or
		// equals file, is returned; null means nothing matched.
		for (String name : app.getAssets().list(dir)) {
			String path = dir.isEmpty() ? name : dir + "/" + name;
			String found = path.endsWith("/" + file) || path.equals(file) ? path : findAsset(path, file);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * bindService connects only to a service registered for it: each bindable service for its plain
	 * intent; an intent with an action (the screens bind the player with START) reaches the first one
	 * declared, the player.
	 */
	void registerServices() throws Exception {
		// Swaps Robolectric's bind-data map for one that records every intent looked up through
		// getOrDefault. This lets runHost tell a bound intent from a started one in the shared
		// started list.
		ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForIntent", new HashMap<Intent.FilterComparison, Object>() {
			@Override
			public Object getOrDefault(Object key, Object fallback) {
				bound.add(((Intent.FilterComparison) key).getIntent());
				return super.getOrDefault(key, fallback);
			}
		});
		ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		// Each call to setComponentNameAndServiceForBindService overwrites the default. Walking
		// backwards therefore leaves the first declared service as the default for intents with no
		// registration of their own.
		for (int i = infos.length - 1; i >= 0; i--) {
			Service service = service(infos[i].name);
			// A service whose onBind returns null is still built but is not made bindable.
			IBinder binder = service != null ? service.onBind(new Intent(app, service.getClass())) : null;
			if (binder != null) {
				ComponentName name = new ComponentName(app, infos[i].name);
				host.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service.getClass()), name, binder);
				host.setComponentNameAndServiceForBindService(name, binder);
			}
		}
	}

	/**
	 * Builds and creates each service on its first request; later requests and runHost's
	 * deliveries reach that same instance.
	 */
	Service service(String className) {
		if (!services.containsKey(className)) {
			try {
				Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
				services.put(className, Robolectric.buildService(type).create().get());
			} catch (ClassNotFoundException e) {
				services.put(className, null);
			}
		}
		return services.get(className);
	}

	/** Ends the services it made, as the system does when the app goes (their receivers go with them). */
	void stopServices() {
		for (Service service : services.values()) {
			if (service != null) {
				service.onDestroy();
			}
		}
	}

	/** Hands each started intent to its service until none is left, idling the main looper. */
	void runHost() throws Exception {
		// Stops only after three empty passes in a row, each followed by a 200 ms sleep, so work
		// that posts back within about 600 ms is still delivered. Any started intent resets the
		// count to 0.
		for (int quiet = 0; quiet < 3; ) {
			// Runs posted main-thread work first, which may start further services.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = host.getNextStartedService();
			if (intent == null) {
				quiet++;
				Thread.sleep(200); // background tasks post their results
				continue;
			}
			quiet = 0;
			// An intent that only came from bindService is dropped once and not delivered.
			if (bound.remove(intent)) {
				continue;
			}
			Service service = intent.getComponent() != null ? service(intent.getComponent().getClassName()) : null;
			// An IntentService's work method is called directly on this thread, so its work is
			// finished before the loop goes on.
			if (service instanceof IntentService) {
				Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(service, intent);
			} else if (service != null) {
				service.onStartCommand(intent, 0, ++startId);
			} else {
				System.out.println("-- no service for " + intent);
			}
		}
	}

	private static void print(View view, String indent) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Each visible TextView with text prints one line, indented two spaces per level of
		// nesting.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private static void writePng(View view, File file) throws Exception {
		// Uses the decor view's laid-out size; the native graphics mode on the class makes the
		// drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-- picture: " + file);
	}
}
