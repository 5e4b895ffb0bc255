/*
 * Checks EvoucherActivity's WebView settings, that the registered bridge stores what the page
 * hands on, and that btnChat passes the stored customer to ChatActivity. The bridge is reached
 * through Robolectric's shadow WebView, which keeps registered interfaces by name.
 */
package id.velvira.evoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The portal, the customer it hands to the app, and btnChat. */
@RunWith(RobolectricTestRunner.class)
public class EvoucherActivityTest {
	/**
	 * JUnit makes a new instance for each test method, so each test builds its own portal with
	 * empty preferences.
	 */
	private EvoucherActivity portal = Robolectric.buildActivity(EvoucherActivity.class).setup().get();
	private WebView webView = portal.findViewById(R.id.webview1);

	/** Calls the bridge as the portal page's script does: by name, through @JavascriptInterface. */
	private void portalHandsOn(String phone, String fullname, String chatToken) throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface("VelviraApp");
		// Looked up by reflection rather than cast, so the test covers what the page's script
		// relies on: a public method with this exact signature that carries @JavascriptInterface,
		// without which a WebView hides it from scripts.
		Method setCustomer = bridge.getClass().getMethod("setCustomer", String.class, String.class, String.class);
		assertTrue(setCustomer.isAnnotationPresent(JavascriptInterface.class));
		setCustomer.invoke(bridge, phone, fullname, chatToken);
	}

	private Intent tapChat() {
		portal.findViewById(R.id.btnChat).performClick();
		Intent chat = shadowOf(portal).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		return chat;
	}

	@Test
	public void portalLoadsAndSavesTheCustomerItHandsOn() throws Exception {
		assertEquals("https://portal.example", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());

		portalHandsOn("081234567890", "Budi Santoso", "tok-budi");
		SharedPreferences customer = portal.getSharedPreferences("VELVIRA_CUSTOMER", Context.MODE_PRIVATE);
		assertEquals("081234567890", customer.getString("phone", null));
		assertEquals("Budi Santoso", customer.getString("fullname", null));
		assertEquals("tok-budi", customer.getString("chat_token", null));
	}

	@Test
	public void btnChatOpensChatForTheSavedCustomerElseChatSaysSo() throws Exception {
		// No customer has been handed on yet, so the tap sends empty extras and ChatActivity shows
		// its no-session toast.
		Robolectric.buildActivity(ChatActivity.class, tapChat()).setup();
		assertEquals("Session chat belum tersedia. Silakan kembali dan tunggu sebentar.", ShadowToast.getTextOfLatestToast());

		portalHandsOn("081234567890", "Budi Santoso", "tok-budi");
		Intent chat = tapChat();
		assertEquals("081234567890", chat.getStringExtra("phone"));
		assertEquals("Budi Santoso", chat.getStringExtra("fullname"));
		assertEquals("tok-budi", chat.getStringExtra("chat_token"));
	}
}
