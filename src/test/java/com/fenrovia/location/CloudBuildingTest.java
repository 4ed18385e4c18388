/*
 * Checks loadCloudBuilding end to end against a separate Java process running
 * stubs/CloudService.java. It serves a copy of the example buildings plus one building with only a
 * properties file, on the port of the fenrovia.cloud.url property. The process is started once for
 * the class and destroyed after it. Each test gets a new SAILS and waits on its callback, turning
 * the outcome into "ok" or the failure text.
 */
package com.fenrovia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Cloud building download against the cloud stand-in, started on the address the build points the client at.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBuildingTest {
	private static Process standIn;

	private SAILS sails;

	/** The example buildings, and a building with no map package. */
	@BeforeClass
	public static void startStandIn() throws Exception {
		Path folder = Files.createTempDirectory("buildings");
		try (Stream<Path> files = Files.walk(MapPackageTest.PACKAGE.getParentFile().toPath())) {
			for (Path source : (Iterable<Path>) files::iterator) {
				// Files.walk visits a directory before its contents, and copying a directory makes
				// an empty one, so each file finds its parent already there; only the walk's root,
				// which resolves to the existing temp folder, is skipped.
				Path target = folder.resolve(MapPackageTest.PACKAGE.getParentFile().toPath().relativize(source).toString());
				if (!Files.isDirectory(target)) {
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// annex gets a properties file but no map package, the case aBuildingWithoutAMapZipFails
		// expects.
		Files.writeString(folder.resolve("annex.properties"), "name=Annex\n");
		int port = URI.create(System.getProperty("fenrovia.cloud.url")).getPort();
		standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/CloudService.java", folder.toString(), String.valueOf(port)).redirectErrorStream(true).start();
		// Blocks until the process prints its first line; with stderr merged in, a startup error
		// becomes the assertion message.
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		assertTrue(line, line.startsWith("listening on"));
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	@Before
	public void create() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sails = new SAILS(activity);
	}

	/** Runs loadCloudBuilding and returns "ok" or the failure it reported. */
	private String load(String token, String buildingId) throws InterruptedException {
		// The callback may run on another thread: the array carries its result out and the latch
		// marks that it arrived.
		final String[] outcome = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		sails.loadCloudBuilding(token, buildingId, new SAILS.OnFinishCallback() {
			@Override
			public void onSuccess(String response) {
				outcome[0] = "ok";
				done.countDown();
			}

			@Override
			public void onFailed(String error) {
				outcome[0] = error;
				done.countDown();
			}
		});
		// The wait is bounded, so a callback that never comes fails the test instead of hanging
		// it.
		assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
		return outcome[0];
	}

	@Test
	public void loadsTheExampleBuilding() throws Exception {
		assertEquals("ok", load("token", "demo-hall"));
		assertTrue(sails.isLoadPackageDone());
		assertEquals(Arrays.asList("1", "2"), sails.getFloorNameList());
		assertEquals(SAILS.SAILSMapFormat.Vector, sails.getMapFormat("1"));
	}

	@Test
	public void withoutATokenTheServiceBodyIsTheFailure() throws Exception {
		assertEquals("not signed in", load("", "demo-hall"));
	}

	@Test
	public void aBuildingWithoutAMapZipFails() throws Exception {
		assertEquals("no map zip in this building", load("token", "annex"));
	}

	@Test
	public void anUnknownBuildingFails() throws Exception {
		// An unknown building reports an empty failure text and leaves the package not loaded.
		assertEquals("", load("token", "ghost-tower"));
		assertFalse(sails.isLoadPackageDone());
	}

	@Test
	public void withoutANetworkItFails() throws Exception {
		Context context = Robolectric.buildActivity(Activity.class).get();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("no internet", load("token", "demo-hall"));
	}
}
