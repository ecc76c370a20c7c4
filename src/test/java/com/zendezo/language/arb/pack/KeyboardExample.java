/*
 * Drives the pack's content provider by hand under Robolectric and prints what happens instead of
 * asserting. It optionally installs a keyboard version, then reads each segment or dismisses the
 * popup started in its place. After that it deletes the segments and lists what is left in the
 * private databases folder.
 */
package com.zendezo.language.arb.pack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the keyboard app and the device: run as
 * mvn -q test -Dtest=KeyboardExample [-Dkeyboard=package -DversionCode=n] [-Dsegments=font,data,other]
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		String keyboard = System.getProperty("keyboard");
		if (keyboard != null) {
			// Defaults to 46, the lowest version the tests see served; 45 is refused.
			int versionCode = Integer.parseInt(System.getProperty("versionCode", "46"));
			LanguagePackTest.installKeyboard(keyboard, versionCode);
			System.out.println("installed " + keyboard + " versionCode " + versionCode);
		}
		// The -1 limit keeps empty pieces, so a trailing comma also asks for the empty segment,
		// which the tests show gets the popup.
		String[] segments = System.getProperty("segments", "font,data,other").split(",", -1);
		for (String segment : segments) {
			Uri uri = LanguagePackTest.uri(segment);
			System.out.print(uri + ": type " + resolver.getType(uri) + ", ");
			ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
			if (fd != null) {
				try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
					System.out.println("served " + in.readAllBytes().length + " bytes");
				}
				continue;
			}
			// A null descriptor is the refusal; the popup's intent is then taken off the
			// application's queue of started activities.
			Intent started = shadowOf(app).getNextStartedActivity();
			System.out.println("nothing served, started " + started.getComponent().getClassName());
			PopupUpdate popup = Robolectric.buildActivity(PopupUpdate.class, started).setup().get();
			Button button = popup.findViewById(R.id.button_finish);
			// The message is read as the first child of the button's parent, so this relies on the
			// layout placing it there.
			TextView message = (TextView) ((ViewGroup) button.getParent()).getChildAt(0);
			System.out.println("  popup: \"" + message.getText() + "\" [" + button.getText() + "]");
			button.performClick();
			System.out.println("  clicked " + button.getText() + ", popup finishing: " + popup.isFinishing());
		}
		// Deleting runs in a second pass so every segment is read before any served file is
		// removed.
		for (String segment : segments) {
			Uri uri = LanguagePackTest.uri(segment);
			System.out.println("delete " + uri + ": " + resolver.delete(uri, null, null));
		}
		File folder = app.getDir("databases", Context.MODE_PRIVATE);
		System.out.println("left in " + folder + ": " + Arrays.toString(folder.list()));
	}
}
