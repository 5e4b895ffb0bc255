// The start: runs the app under Robolectric against ServerStandIn as a phone would: launches
// MainActivity, lets its timers and network run, starts each activity an Intent names, taps as a
// user would and prints what each screen shows. Run it with the README's start command; its
// settings are system properties: velvira.versionJson, velvira.portalDown and velvira.customer
// (phone,fullname,chat_token, as the portal page would hand them to the app).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import id.velvira.evoucher.ChatActivity;
import id.velvira.evoucher.EvoucherActivity;
import id.velvira.evoucher.MainActivity;
import id.velvira.evoucher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ServerStandIn server = ServerStandIn.start();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			TextView status = main.findViewById(R.id.splashStatus);
			Phone.idleFor(3000);
			show("MainActivity", "splashStatus: " + status.getText());
			Phone.until(() -> ShadowDialog.getLatestDialog() != null || shadowOf(main).peekNextStartedActivity() != null
					|| "Hubungkan ke internet".contentEquals(status.getText()));
			show("MainActivity", "splashStatus: " + status.getText());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null) {
				for (int id : new int[] {R.id.updateTitle, R.id.updateAppName, R.id.updateVersion, R.id.updateMessage, R.id.btnUpdateNow}) {
					show("update_dialog", main.getResources().getResourceEntryName(id) + ": " + ((TextView) dialog.findViewById(id)).getText());
				}
				dialog.findViewById(R.id.btnUpdateNow).performClick();
				Intent view = shadowOf(main).getNextStartedActivity();
				show("update_dialog", "tap btnUpdateNow: " + view.getAction() + " " + view.getDataString() + ", dialog showing: " + dialog.isShowing());
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				show("update_dialog", "Back: dialog showing: " + dialog.isShowing() + ", task moved to back: "
						+ shadowOf(main).isTaskMovedToBack() + ", splash finishing: " + main.isFinishing());
				return;
			}
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next == null) {
				show("MainActivity", "the splash stays");
				return;
			}
			show("MainActivity", "starts " + next.getComponent().getShortClassName() + ", finishing: " + main.isFinishing());
			EvoucherActivity portal = Robolectric.buildActivity(EvoucherActivity.class, next).setup().get();
			WebView portalView = portal.findViewById(R.id.webview1);
			show("EvoucherActivity", "webview1 loaded: " + shadowOf(portalView).getLastLoadedUrl());
			String customer = System.getProperty("velvira.customer");
			if (customer != null) {
				String[] c = customer.split(",", 3);
				((EvoucherActivity.CustomerBridge) shadowOf(portalView).getJavascriptInterface("VelviraApp")).setCustomer(c[0], c[1], c[2]);
				show("EvoucherActivity", "the portal page hands on the customer: " + customer);
			}
			portal.findViewById(R.id.btnChat).performClick();
			show("EvoucherActivity", "tap btnChat");
			Activity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(portal).getNextStartedActivity()).setup().get();
			String chatUrl = shadowOf((WebView) chat.findViewById(R.id.webview1)).getLastLoadedUrl();
			show("ChatActivity", "webview1 loaded: " + chatUrl);
			if (chatUrl == null) {
				show("ChatActivity", "toast: " + ShadowToast.getTextOfLatestToast());
				chat.findViewById(R.id.txtBack).performClick();
				show("ChatActivity", "tap txtBack, finishing: " + chat.isFinishing());
				return;
			}
			Phone.until(() -> ShadowLog.getLogsForTag("EVOUCHER_CHAT").stream()
					.anyMatch(l -> l.msg.startsWith("UPDATED") || l.msg.startsWith("CHAT READ FAILED") || l.msg.startsWith("READ ERROR")));
			ShadowLog.getLogsForTag("EVOUCHER_CHAT").stream().filter(l -> l.msg.matches("(READ HTTP|READ RESPONSE|MARKED|UPDATED|CHAT READ).*"))
					.forEach(l -> show("ChatActivity", "log: " + l.msg));
		} finally {
			server.stop();
		}
	}

	private static void show(String screen, String what) {
		System.out.println("[" + screen + "] " + what);
	}
}
