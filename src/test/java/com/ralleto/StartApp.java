/*
 * A smoke test that opens the app as a user would and reports the first real screen on standard
 * output and as a picture. The native graphics mode is needed so that drawing the window into a
 * bitmap produces real pixels.
 */
package com.ralleto;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): launches the manifest's launcher intent, follows it to the screen it opens,
 * prints that screen's texts and writes target/start.png. The stand-in SDK reads the site file of
 * system property nvr.sites, else its sample.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity launcher = AppFlow.open(AppFlow.launcherIntent());
		Activity next = AppFlow.follow(launcher);
		// A launcher that forwards to another activity is replaced by that activity; a launcher
		// that starts nothing is itself the screen.
		Activity shown = next != null ? next : launcher;
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		for (String text : AppFlow.texts(shown.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		File png = AppFlow.png(shown, "start.png");
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
