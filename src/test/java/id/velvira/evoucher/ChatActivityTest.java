/*
 * Drives ChatActivity under Robolectric against a local ServerStandIn that answers its mark-read
 * call. The tests check which chat URL webview1 loads, the toast and txtBack when there is no
 * session, and what is logged of the mark-read answer. Each test gets a fresh server and stops it
 * afterwards. readLog clears the log after reading, so a second wait in the same test sees only
 * new lines.
 */
package id.velvira.evoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;
import standin.ServerStandIn;

/** The chat page and marking the chat read in the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	private static final String CHAT = "https://app.example/mobile/chat/index.php";

	private ServerStandIn server;

	@Before
	public void startServer() throws Exception {
		server = ServerStandIn.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Activity open(String phone, String fullname, String chatToken) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("phone", phone).putExtra("fullname", fullname).putExtra("chat_token", chatToken);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	private static String loaded(Activity chat) {
		return shadowOf((WebView) chat.findViewById(R.id.webview1)).getLastLoadedUrl();
	}

	/** Waits for the mark-read answer and returns what ChatActivity logged of it. */
	private static List<String> readLog() throws Exception {
		// The answer comes back on a network thread, so this polls for up to 15 s of real time.
		// The assertion fails, rather than the test hanging, if neither a success line nor a
		// failure line appears.
		assertTrue(Phone.until(() -> ShadowLog.getLogsForTag("EVOUCHER_CHAT").stream()
				.anyMatch(l -> l.msg.startsWith("UPDATED") || l.msg.startsWith("CHAT READ FAILED"))));
		List<String> log = ShadowLog.getLogsForTag("EVOUCHER_CHAT").stream().map(l -> l.msg).collect(Collectors.toList());
		ShadowLog.clear();
		return log;
	}

	@Test
	public void chatPageLoadsByPhoneElseTokenElseSavedToken() throws Exception {
		// The phone is trimmed (" 081234567890 " becomes "081234567890") and preferred over the
		// token. The fullname is percent-encoded, with the space as %20. With a null phone, the
		// chat_token extra is used instead.
		assertEquals(CHAT + "?phone=081234567890&fullname=Budi%20Santoso", loaded(open(" 081234567890 ", "Budi Santoso", "tok-budi")));
		assertEquals(CHAT + "?chat_token=tok-budi&fullname=Budi%20Santoso", loaded(open(null, "Budi Santoso", "tok-budi")));

		// commit() writes synchronously, so the saved token is in place before the activity reads
		// it. The case below shows that an empty chat_token extra falls back to the saved one and
		// a null fullname becomes empty.
		RuntimeEnvironment.getApplication().getSharedPreferences("VELVIRA_CUSTOMER", Context.MODE_PRIVATE)
				.edit().putString("chat_token", "tok-sari").commit();
		assertEquals(CHAT + "?chat_token=tok-sari&fullname=", loaded(open(null, null, "")));
	}

	@Test
	public void withoutSessionTheToastShowsAndTxtBackCloses() {
		Activity chat = open(null, "Budi Santoso", null);
		assertEquals("Session chat belum tersedia. Silakan kembali dan tunggu sebentar.", ShadowToast.getTextOfLatestToast());
		assertNull(loaded(chat));
		assertFalse(chat.isFinishing());
		chat.findViewById(R.id.txtBack).performClick();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void openingTheChatFromThePortalMarksItRead() throws Exception {
		EvoucherActivity portal = Robolectric.buildActivity(EvoucherActivity.class).setup().get();
		((EvoucherActivity.CustomerBridge) shadowOf((WebView) portal.findViewById(R.id.webview1)).getJavascriptInterface("VelviraApp"))
				.setCustomer("081234567890", "Budi Santoso", "tok-budi");
		portal.findViewById(R.id.btnChat).performClick();
		Intent intent = shadowOf(portal).getNextStartedActivity();

		Robolectric.buildActivity(ChatActivity.class, intent).setup();
		List<String> log = readLog();
		// The first open marks 2 unread messages and so updates the chat. Reopening with the same
		// intent finds nothing left unread, so both counts are 0. This relies on the server
		// keeping its marks in memory between requests.
		assertTrue(log.toString(), log.contains("MARKED = 2") && log.contains("UPDATED = 1"));

		Robolectric.buildActivity(ChatActivity.class, intent).setup();
		log = readLog();
		assertTrue(log.toString(), log.contains("MARKED = 0") && log.contains("UPDATED = 0"));
	}

	@Test
	public void aFailureAnswerIsLogged() throws Exception {
		// The test expects neither this phone nor this token to match a chat in the server's data,
		// so the server answers 404 with its message, which ChatActivity logs.
		open("0800000000", "Tamu", "tok-none");
		assertTrue(readLog().contains("CHAT READ FAILED = Chat tidak ditemukan"));
	}
}
