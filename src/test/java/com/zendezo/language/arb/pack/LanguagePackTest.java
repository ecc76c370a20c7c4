/*
 * Checks the pack's content provider through the ContentResolver under Robolectric. It covers
 * which segments are served and with what bytes, when the provider refuses and starts the update
 * popup, what getType and delete return, and how the popup behaves. Keyboard versions are faked as
 * package entries in the shadow package manager. The static helpers are shared with
 * KeyboardExample.
 */
package com.zendezo.language.arb.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pack's jobs, through the ContentResolver and the manifest, layout and assets it ships. */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackTest {
	/**
	 * Package names of the two keyboards whose version decides whether audio is served; when both
	 * are installed, the enterprise one's version is the one that counts.
	 */
	static final String LITE = "com.zendezo.slideit.vt.lite";
	static final String ENTERPRISE = "com.zendezo.slideit";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	/**
	 * Where served files are expected to land; the delete test looks for them here.
	 */
	private final File folder = app.getDir("databases", Context.MODE_PRIVATE);

	/** Installs a keyboard package as the device would have it. */
	static void installKeyboard(String packageName, int versionCode) {
		// Only the package name, the version code and an application entry with the same name are
		// set; the version code is what the tests vary.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static Uri uri(String segment) {
		// An empty segment gives the bare authority with a trailing slash, which is still refused.
		return Uri.parse("content://com.zendezo.language.arb.pack/" + segment);
	}

	private byte[] serve(String segment) throws Exception {
		// A null descriptor fails the test here because null is how a refusal shows; closing the
		// stream also closes the descriptor.
		ParcelFileDescriptor fd = resolver.openFileDescriptor(uri(segment), "r");
		assertNotNull(segment + " was not served", fd);
		try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
			return in.readAllBytes();
		}
	}

	/** Answers the intent that the provider started instead of serving. */
	private Intent assertRefused(String segment) throws Exception {
		// Refusal means a null descriptor plus a queued start of the popup as a new task, as a
		// start from outside an activity requires, with its layout id in an extra; the 0 default
		// makes a missing extra fail.
		assertNull(resolver.openFileDescriptor(uri(segment), "r"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PopupUpdate.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(R.layout.viewalert_update, started.getIntExtra("com.zendezo.language.viewpopup", 0));
		return started;
	}

	@Test
	public void servesTheAudioUnpackedFromItsArchive() throws Exception {
		byte[] entry;
		// The expected bytes are the first entry of the zipped asset, which must be named
		// arb_ver2.mp3.
		try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("zip_arb_ver2.mp3"))) {
			assertEquals("arb_ver2.mp3", zip.getNextEntry().getName());
			entry = zip.readAllBytes();
		}
		assertArrayEquals(entry, serve("data"));
		// The archive itself must not be copied into the folder, and no popup may be queued.
		assertFalse(new File(folder, "zip_arb_ver2.mp3").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Lists this process's open descriptors, a Linux-only view, and fails if any still points
		// at the archive.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				assertFalse("archive left open", Files.readSymbolicLink(fd).toString().contains("zip_arb_ver2.mp3"));
			}
		}
	}

	@Test
	public void servesTheFont() throws Exception {
		try (InputStream asset = app.getAssets().open("font_sans_ver1.ttf")) {
			assertArrayEquals(asset.readAllBytes(), serve("font"));
		}
	}

	@Test
	public void anOldKeyboardGetsNoAudioButThePopup() throws Exception {
		// 45 is refused and 46 served, so 46 is the lowest accepted version.
		installKeyboard(LITE, 45);
		assertRefused("data");
		installKeyboard(LITE, 46);
		serve("data");
	}

	@Test
	public void theEnterpriseKeyboardIsCheckedInPlaceOfTheLiteOne() throws Exception {
		// The lite version is ignored when both are installed: an old enterprise refuses beside a
		// new lite, and a new enterprise serves beside an old lite.
		installKeyboard(LITE, 46);
		installKeyboard(ENTERPRISE, 45);
		assertRefused("data");
		installKeyboard(LITE, 45);
		installKeyboard(ENTERPRISE, 46);
		serve("data");
	}

	@Test
	public void anUnknownRequestGetsThePopup() throws Exception {
		assertRefused("");
		// A near miss of font is refused just like the empty segment.
		assertRefused("fonts");
	}

	@Test
	public void getTypeNamesTheServedFile() {
		// getType answers with the served file's name rather than a MIME type.
		assertEquals("font_sans_ver1.ttf", resolver.getType(uri("font")));
		assertEquals("arb_ver2.mp3", resolver.getType(uri("data")));
	}

	@Test
	public void deleteRemovesTheServedFile() throws Exception {
		serve("font");
		serve("data");
		// Delete reports 0 rows yet removes the file, and only the one for its own segment.
		assertEquals(0, resolver.delete(uri("font"), null, null));
		assertFalse(new File(folder, "font_sans_ver1.ttf").exists());
		assertTrue(new File(folder, "arb_ver2.mp3").exists());
		assertEquals(0, resolver.delete(uri("data"), null, null));
		assertFalse(new File(folder, "arb_ver2.mp3").exists());
	}

	@Test
	public void thePopupAsksForTheKeyboardAndItsButtonClosesIt() throws Exception {
		Intent started = assertRefused("other");
		PopupUpdate popup = Robolectric.buildActivity(PopupUpdate.class, started).setup().get();
		Button button = popup.findViewById(R.id.button_finish);
		TextView message = (TextView) ((ViewGroup) button.getParent()).getChildAt(0);
		assertEquals(popup.getString(R.string.update_message), message.getText().toString());
		assertEquals("OK", button.getText().toString());
		button.performClick();
		assertTrue(popup.isFinishing());

		// Launched with no extra, the popup still builds a layout holding the finish button.
		PopupUpdate noExtra = Robolectric.buildActivity(PopupUpdate.class).setup().get();
		assertNotNull(noExtra.findViewById(R.id.button_finish));
	}
}
