/*
 * Runs MainActivity's splash under Robolectric against a local ServerStandIn, whose version.json
 * answer and portal availability are set through system properties before each launch. launch
 * writes the JSON to a temporary file and builds the activity. It then steps the main looper past
 * the three-second mark while recording every text splashStatus shows, and waits for one outcome:
 * an update dialog, the splash finishing, or the offline text. stopServer clears both properties,
 * since system properties outlive a test within the JVM.
 */
package id.velvira.evoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;
import standin.ServerStandIn;

/** The splash, its reachability check and its update check against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServerStandIn server;
	private MainActivity main;
	private TextView status;

	@Before
	public void startServer() throws Exception {
		server = ServerStandIn.start();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty(ServerStandIn.VERSION_JSON);
		System.clearProperty(ServerStandIn.PORTAL_DOWN);
	}

	/** Serves versionJson as version.json (none when null), runs the splash to its outcome. */
	private void launch(String versionJson) throws Exception {
		if (versionJson == null) {
			// With the property cleared, the server answers 404 for version.json, which is the "no
			// update info" case.
			System.clearProperty(ServerStandIn.VERSION_JSON);
		} else {
			File file = folder.newFile();
			Files.write(file.toPath(), versionJson.getBytes("UTF-8"));
			System.setProperty(ServerStandIn.VERSION_JSON, file.getPath());
		}
		// Taken before setup so that the time setup lets pass can be subtracted below.
		long created = SystemClock.uptimeMillis();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		status = main.findViewById(R.id.splashStatus);
		List<String> shown = new ArrayList<>();
		status.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// setup() already lets the entry animations' time pass: count the 3 s from the launch
		Phone.idleFor(2900 - (SystemClock.uptimeMillis() - created));
		// Nothing may appear in splashStatus before 2.9 s. For example, if setup let 500 ms pass,
		// idleFor(2400) brings the clock to 2900. The next 200 ms step crosses 3 s, and the
		// connecting text must be the first shown.
		assertTrue(shown.isEmpty());
		Phone.idleFor(200);
		assertEquals("Menghubungkan ke VELVIRA...", shown.get(0));
		// The result is not asserted here; each test's own assertions catch a launch that reached
		// none of the three outcomes.
		Phone.until(() -> ShadowDialog.getLatestDialog() != null || main.isFinishing()
				|| status.getText().toString().equals("Hubungkan ke internet"));
	}

	private void assertEvoucherOpened() {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(EvoucherActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void splashStaysWhenThePortalAnswersBadlyOrNotAtAll() throws Exception {
		// With PORTAL_DOWN set, the server answers 503 with an empty body for the portal root, so
		// even a valid version.json must leave the splash on the offline text.
		System.setProperty(ServerStandIn.PORTAL_DOWN, "true");
		launch("{\"version_code\":1}");
		assertEquals("Hubungkan ke internet", status.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());

		// With the server stopped, the connection itself fails; the test expects the same outcome
		// as a 503.
		server.stop();
		launch(null);
		assertEquals("Hubungkan ke internet", status.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void upToDateOpensThePortal() throws Exception {
		// The test treats version_code 1 as up to date, so the portal opens with no dialog.
		launch("{\"version_code\":1,\"version_name\":\"1.0\",\"update_url\":\"https://portal.example/app.apk\"}");
		assertEvoucherOpened();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void anUnusableUpdateCheckOpensThePortal() throws Exception {
		// Each answer is unusable in its own way: a zero code, no code, a blank update_url despite
		// a higher code, no file (404), and a body that is not JSON. All must fall through to the
		// portal with no dialog.
		String[] answers = {
				"{\"version_code\":0,\"update_url\":\"https://portal.example/app.apk\"}",
				"{\"update_url\":\"https://portal.example/app.apk\"}",
				"{\"version_code\":9,\"update_url\":\"  \"}",
				null,
				"not json"};
		for (String answer : answers) {
			launch(answer);
			assertEvoucherOpened();
			// The answer is passed as the message, so a failure names the case that broke.
			assertNull(answer, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void aNewerVersionAsksForTheUpdateUntilTheUserLeaves() throws Exception {
		launch("{\"version_code\":2,\"version_name\":\"1.1\",\"title\":\"Pembaruan\",\"message\":\"Perbarui sekarang.\","
				+ "\"update_url\":\" https://portal.example/app.apk \"}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Pembaruan", ((TextView) dialog.findViewById(R.id.updateTitle)).getText().toString());
		assertEquals("VELVIRA E-VOUCHER", ((TextView) dialog.findViewById(R.id.updateAppName)).getText().toString());
		assertEquals("Versi terbaru: 1.1", ((TextView) dialog.findViewById(R.id.updateVersion)).getText().toString());
		assertEquals("Perbarui sekarang.", ((TextView) dialog.findViewById(R.id.updateMessage)).getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		// The dialog must not be cancelable: Back through onBackPressed and touches outside both
		// leave it showing.
		dialog.onBackPressed();
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.btnUpdateNow).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://portal.example/app.apk", view.getDataString());
		// Opening the download leaves the dialog up, so the user can't slip past it into the app.
		assertTrue(dialog.isShowing());

		// Only the key-up of Back acts: the down event alone leaves the dialog showing, and the up
		// dismisses it and moves the task to the back.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(main).isTaskMovedToBack());
		// finished, so that reopening the app asks again instead of a splash stuck without its dialog
		assertTrue(main.isFinishing());
	}
}
