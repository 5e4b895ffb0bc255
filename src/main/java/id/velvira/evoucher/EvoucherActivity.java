/*
 * Shows a web portal in a WebView and carries the customer the page identifies over to the chat
 * screen. initialize turns on JavaScript and web storage, registers CustomerBridge as VelviraApp
 * before loading the page, and wires btnChat. The bridge and the button share state only through
 * the VELVIRA_CUSTOMER preferences, which the page's script writes and each tap reads afresh.
 */
package id.velvira.evoucher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The e-voucher portal. The portal page hands its customer to the app through the "VelviraApp"
 * JavaScript interface; btnChat opens ChatActivity for the customer saved there.
 */
public class EvoucherActivity extends AppCompatActivity {

	private EvoucherBinding binding;
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		binding = EvoucherBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		WebView webView = binding.webview1;

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		CookieManager.getInstance().setAcceptCookie(true);

		webView.setWebViewClient(new WebViewClient());
		// Added before loadUrl because a WebView exposes an added interface only to pages loaded
		// after the call.
		webView.addJavascriptInterface(new CustomerBridge(), "VelviraApp");
		webView.loadUrl("https://portal.example");

		binding.btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				SharedPreferences customer = getSharedPreferences("VELVIRA_CUSTOMER", MODE_PRIVATE);
				Intent i = new Intent(EvoucherActivity.this, ChatActivity.class);
				// A key never written reads as an empty string, not null, so before the page hands
				// on a customer ChatActivity gets three empty extras; the tests expect its
				// no-session toast then.
				i.putExtra("phone", customer.getString("phone", ""));
				i.putExtra("fullname", customer.getString("fullname", ""));
				i.putExtra("chat_token", customer.getString("chat_token", ""));
				startActivity(i);
			}
		});
	}
	
	private void initializeLogic() {
	}

	/** The portal page calls VelviraApp.setCustomer(phone, fullname, chatToken) once it knows the customer. */
	public class CustomerBridge {
		@JavascriptInterface
		public void setCustomer(String phone, String fullname, String chatToken) {
			// This runs on the WebView's JavaScript thread, not the main thread. apply() updates
			// the in-memory preferences at once and writes to disk later, so a tap right after
			// already reads the new values.
			getSharedPreferences("VELVIRA_CUSTOMER", MODE_PRIVATE).edit()
					.putString("phone", phone)
					.putString("fullname", fullname)
					.putString("chat_token", chatToken)
					.apply();
		}
	}
}
