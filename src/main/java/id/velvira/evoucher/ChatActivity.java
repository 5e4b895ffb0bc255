/*
 * Opens a customer chat page in a WebView, identified by a phone number or a chat token. The token
 * comes from the launching intent or, failing that, from the saved customer preferences. onCreate
 * inflates ChatBinding and hands off to initialize, which cleans up the extras, builds the page
 * query, starts a background POST that marks the chat as read by the customer, and then loads the
 * page. The page load does not depend on the POST, whose result is only logged. When neither a
 * phone nor a token is available, a toast is shown and nothing is posted or loaded.
 */
package id.velvira.evoucher;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

	private ChatBinding binding;
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// The binding must exist and be set as content before initialize runs, because initialize
		// reads webview1 and txtBack from it.
		binding = ChatBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	/**
	 * Reads the phone, fullname and chat_token extras, configures the WebView, picks the query for
	 * the chat page and starts the read receipt; it returns early without loading anything when no
	 * identifier exists.
	 */
	private void initialize(Bundle _savedInstanceState) {
		String phone = getIntent().getStringExtra("phone");
		String fullname = getIntent().getStringExtra("fullname");
		String chatToken = getIntent().getStringExtra("chat_token");

		// Missing extras become empty strings so the trim calls below cannot throw, and from here
		// on an empty value means absent.
		if (phone == null) {
			phone = "";
		}

		if (fullname == null) {
			fullname = "";
		}

		if (chatToken == null) {
			chatToken = "";
		}

		// The values go into final locals because the anonymous Runnable below captures them;
		// chatToken is reassigned by the fallback, so it is copied to finalChatToken only
		// afterwards.
		final String finalPhone = phone.trim();
		final String finalFullname = fullname.trim();
		chatToken = chatToken.trim();

		// Fall back to the token saved for the customer when none was passed in
		if (chatToken.equals("")) {
			String savedToken = getSharedPreferences("VELVIRA_CUSTOMER", MODE_PRIVATE).getString("chat_token", "");
			chatToken = (savedToken == null ? "" : savedToken).trim();
		}

		final String finalChatToken = chatToken;

		Log.d("EVOUCHER_CHAT", "================================");
		Log.d("EVOUCHER_CHAT", "CHAT ACTIVITY START");
		Log.d("EVOUCHER_CHAT", "PHONE = " + finalPhone);
		Log.d("EVOUCHER_CHAT", "FULLNAME = " + finalFullname);
		// Only whether a token exists is logged, never its value.
		Log.d("EVOUCHER_CHAT", "CHAT TOKEN = " + (finalChatToken.equals("") ? "" : "***"));
		Log.d("EVOUCHER_CHAT", "================================");

		WebView webView = binding.webview1;

		WebSettings webSettings = webView.getSettings();
		// JavaScript and DOM storage are turned on for the chat page; wide viewport plus overview
		// mode fits the page to the screen width.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		CookieManager.getInstance().setAcceptCookie(true);

		webView.setWebViewClient(new WebViewClient());

		binding.txtBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				finish();
			}
		});

		String chatUrl = "https://app.example/mobile/chat/index.php";

		// The phone takes priority: with phone " 123 " and token "abc", only phone=123 and
		// fullname go into the query. Uri.encode escapes each value, so a space or an ampersand in
		// a name cannot break the query.
		if (!finalPhone.equals("")) {
			chatUrl = chatUrl + "?phone=" + Uri.encode(finalPhone)
					+ "&fullname=" + Uri.encode(finalFullname);
		} else if (!finalChatToken.equals("")) {
			chatUrl = chatUrl + "?chat_token=" + Uri.encode(finalChatToken)
					+ "&fullname=" + Uri.encode(finalFullname);
		} else {
			// Returning here means neither the read request nor the page load happens.
			Toast.makeText(
					ChatActivity.this,
					"Session chat belum tersedia. Silakan kembali dan tunggu sebentar.",
					Toast.LENGTH_SHORT
			).show();

			Log.e("EVOUCHER_CHAT", "PHONE DAN CHAT TOKEN KOSONG");
			return;
		}

		// The token is masked in its encoded form because that is the form that was appended to
		// the URL.
		Log.d("EVOUCHER_CHAT", "CHAT URL = " + (finalChatToken.equals("") ? chatUrl
				: chatUrl.replace(Uri.encode(finalChatToken), "***")));

		if (!finalChatToken.equals("") || !finalPhone.equals("")) {
			Log.d("EVOUCHER_CHAT", "================================");
			Log.d("EVOUCHER_CHAT", "MARK READ START");
			Log.d("EVOUCHER_CHAT", "CHAT TOKEN = " + (finalChatToken.equals("") ? "" : "***"));
			Log.d("EVOUCHER_CHAT", "PHONE = " + finalPhone);
			Log.d("EVOUCHER_CHAT", "READER = customer");
			Log.d("EVOUCHER_CHAT", "================================");

			// The read receipt runs on its own thread because Android forbids network I/O on the
			// main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection conn = null;

					try {
						URL url = new URL("https://app.example/mobile/api/chat/read.php");

						conn = (HttpURLConnection) url.openConnection();

						conn.setRequestMethod("POST");
						// Each timeout is 10 seconds, so a stalled server ends the thread with a
						// logged exception instead of blocking it indefinitely.
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						conn.setDoOutput(true);
						conn.setUseCaches(false);

						conn.setRequestProperty(
								"Content-Type",
								"application/json; charset=UTF-8"
						);

						conn.setRequestProperty(
								"Accept",
								"application/json"
						);

						conn.setRequestProperty(
								"Authorization",
								"Bearer YOUR_API_TOKEN"
						);

						conn.setRequestProperty(
								"X-API-Token",
								"YOUR_API_TOKEN"
						);

						// Each identifier is added only when it is non-empty, so the server can
						// receive both, unlike the page query. Example: token "abc" and an empty
						// phone give {"chat_token":"abc","reader":"customer"}.
						JSONObject request = new JSONObject();

						if (!finalChatToken.equals("")) {
							request.put("chat_token", finalChatToken);
						}

						if (!finalPhone.equals("")) {
							request.put("phone", finalPhone);
						}

						request.put("reader", "customer");

						// Log a copy with the chat token hidden
						JSONObject logRequest = new JSONObject(request.toString());
						if (logRequest.has("chat_token")) {
							logRequest.put("chat_token", "***");
						}
						Log.d("EVOUCHER_CHAT", "READ REQUEST = " + logRequest.toString());

						byte[] postData = request.toString().getBytes("UTF-8");

						// The body is encoded once so its exact byte length can be declared; this
						// must happen before getOutputStream and makes the request carry a
						// Content-Length instead of being chunked.
						conn.setFixedLengthStreamingMode(postData.length);

						OutputStream os = conn.getOutputStream();
						os.write(postData);
						os.flush();
						os.close();

						// For a status outside 200–299 the body is read from the error stream,
						// which may be null, hence the null check below.
						int responseCode = conn.getResponseCode();

						InputStream inputStream;

						if (responseCode >= 200 && responseCode < 300) {
							inputStream = conn.getInputStream();
						} else {
							inputStream = conn.getErrorStream();
						}

						String responseText = "";

						if (inputStream != null) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
							StringBuilder builder = new StringBuilder();
							String line;

							// readLine drops line breaks, so a multi-line body is joined into one
							// string; the JSON parser ignores the lost whitespace.
							while ((line = reader.readLine()) != null) {
								builder.append(line);
							}

							reader.close();
							responseText = builder.toString();
						}

						Log.d("EVOUCHER_CHAT", "READ HTTP = " + responseCode);
						Log.d("EVOUCHER_CHAT", "READ RESPONSE = " + responseText);

						// An empty body is skipped without a log entry. A body that is not JSON is
						// caught by the inner handler, while I/O errors reach the outer one.
						if (responseText != null && !responseText.trim().equals("")) {
							try {
								JSONObject json = new JSONObject(responseText);

								// success defaults to false, so JSON without that field is logged
								// as a failure; marked and updated stay 0 when data is missing.
								boolean success = json.optBoolean("success", false);
								JSONObject data = json.optJSONObject("data");

								if (success) {
									int marked = 0;
									int updated = 0;

									if (data != null) {
										marked = data.optInt("marked", 0);
										updated = data.optInt("updated", 0);
									}

									Log.d("EVOUCHER_CHAT", "================================");
									Log.d("EVOUCHER_CHAT", "CHAT READ SUCCESS");
									Log.d("EVOUCHER_CHAT", "READER = customer");
									Log.d("EVOUCHER_CHAT", "MARKED = " + marked);
									Log.d("EVOUCHER_CHAT", "UPDATED = " + updated);
									Log.d("EVOUCHER_CHAT", "================================");
								} else {
									String message = json.optString("message", "Unknown error");
									Log.e("EVOUCHER_CHAT", "CHAT READ FAILED = " + message);
								}
							} catch (Exception jsonError) {
								Log.e("EVOUCHER_CHAT", "READ RESPONSE BUKAN JSON", jsonError);
							}
						}

					} catch (Exception e) {
						Log.e("EVOUCHER_CHAT", "READ ERROR", e);
					} finally {
						// disconnect also runs after an exception; conn is null only when the
						// failure came before openConnection returned.
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}).start();
		} else {
			Log.e("EVOUCHER_CHAT", "MARK READ DIBATALKAN");
			Log.e("EVOUCHER_CHAT", "PHONE DAN CHAT TOKEN KOSONG");
		}

		// The page starts loading right after the thread starts, without waiting for it, so the
		// order of page load and read receipt on the server is not fixed.
		webView.loadUrl(chatUrl);

		// This client replaces the one set earlier. Either one keeps navigation inside the WebView
		// rather than handing links to a browser, and these overrides only call the default
		// behaviour.
		binding.webview1.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}
	
	private void initializeLogic() {
	}
}
