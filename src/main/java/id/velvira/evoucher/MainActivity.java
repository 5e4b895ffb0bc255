/*
 * Runs a splash screen that animates the logo, subtitle, loader and status text in a chain, then
 * after three seconds probes a remote server on a background thread. A 2xx or 3xx reply leads to a
 * second request for a version JSON, whose version_code is compared with the installed app's
 * version code. If the server reports a newer version and a non-blank update_url, a non-cancelable
 * dialog offers to open that URL. Every other outcome of the version check opens EvoucherActivity
 * and finishes this one. A failed first request leaves the splash on screen with a prompt to
 * connect to the internet.
 */
package id.velvira.evoucher;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * The binding only supplies the content view; initializeLogic looks the same views up again
	 * with findViewById.
	 */
	private MainBinding binding;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// MainBinding.bind throws IllegalStateException if the main layout lacks any of the seven
		// splash views, so the activity fails to start rather than running with missing views.
		binding = MainBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	/**
	 * Empty hook; the saved state is ignored, so a recreated activity replays the whole splash
	 * sequence.
	 */
	private void initialize(Bundle _savedInstanceState) {}
	
	/**
	 * All timings are measured from this call on the main looper: the chained entrance animation
	 * starts now, the footer fades at 900 ms and the server check starts at 3000 ms.
	 */
	private void initializeLogic() {
		ImageView logo = findViewById(R.id.splashLogo);
		TextView sub = findViewById(R.id.splashSubtitle);
		LottieAnimationView loading = findViewById(R.id.splashLoading);
		TextView status = findViewById(R.id.splashStatus);
		TextView footer = findViewById(R.id.splashFooter);
		
		// These are the starting values for the entrance: everything is transparent, the logo is
		// at 70% scale and the subtitle is 25 px low. The loader is GONE, so it takes no layout
		// space until shown.
		logo.setAlpha(0f);
		logo.setScaleX(0.7f);
		logo.setScaleY(0.7f);
		sub.setAlpha(0f);
		sub.setTranslationY(25f);
		loading.setAlpha(0f);
		loading.setVisibility(View.GONE);
		status.setAlpha(0f);
		footer.setAlpha(0f);
		
		// Each step starts in the previous one's end action. The subtitle begins after 700 ms, and
		// the loader and status fade in together at about 1100 ms (700 + 400).
		logo.animate()
		.alpha(1f)
		.scaleX(1f)
		.scaleY(1f)
		.setDuration(700)
		.setInterpolator(new DecelerateInterpolator())
		.withEndAction(new Runnable() {
			@Override
			public void run() {
				sub.animate()
				.alpha(1f)
				.translationY(0f)
				.setDuration(400)
				.setInterpolator(new DecelerateInterpolator())
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						loading.setVisibility(View.VISIBLE);
						
						loading.animate()
						.alpha(1f)
						.setDuration(300)
						.start();
						
						loading.playAnimation();
						
						status.animate()
						.alpha(1f)
						.setDuration(350)
						.start();
					}
				})
				.start();
			}
		})
		.start();
		
		// This runs independently of the chain, so the footer starts fading at 900 ms while the
		// subtitle is still animating.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				footer.animate()
				.alpha(1f)
				.setDuration(500)
				.start();
			}
		}, 900);
		
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Back within these 3 s has finished the splash: nothing may open after it.
				if (isFinishing()) {
					return;
				}
				
				status.setText("Menghubungkan ke VELVIRA...");
				status.setAlpha(1f);
				
				// This repeats the loader setup from the chain. Any exception from the Lottie view
				// is swallowed so the network check still starts.
				try {
					loading.setVisibility(View.VISIBLE);
					loading.playAnimation();
				} catch (Exception e) {
				}
				
				// Network I/O runs off the main thread, and every UI change from here goes through
				// runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						HttpURLConnection con = null;
						
						try {
							URL url = new URL("https://portal.example");
							con = (HttpURLConnection) url.openConnection();
							con.setRequestMethod("GET");
							// Connect and read time out separately after 7 s each. The resulting
							// exception lands in the outer catch and shows the offline message.
							con.setConnectTimeout(7000);
							con.setReadTimeout(7000);
							con.setUseCaches(false);
							con.setInstanceFollowRedirects(true);
							con.setRequestProperty("User-Agent", "VELVIRA-EVOUCHER");
							
							// getResponseCode performs the request; only the status is used and
							// the body is never read.
							int code = con.getResponseCode();
							
							Log.d("VELVIRA_CONNECTION", "HTTP = " + code);
							
							// Codes 200–399 count as reachable, e.g. 204 or 304 pass, while 404 or
							// 500 take the offline branch below.
							if (code >= 200 && code < 400) {
								Log.d("VELVIRA_CONNECTION", "KONEKSI VELVIRA BERHASIL");
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										status.setText("Memeriksa pembaruan...");
									}
								});
								
								// The connection is nulled so the outer finally does not
								// disconnect it a second time.
								con.disconnect();
								con = null;
								
								HttpURLConnection updateCon = null;
								
								try {
									URL updateUrl = new URL(
									"https://portal.example/mobile/update/version.json"
									);
									
									updateCon = (HttpURLConnection) updateUrl.openConnection();
									updateCon.setRequestMethod("GET");
									updateCon.setConnectTimeout(10000);
									updateCon.setReadTimeout(10000);
									updateCon.setUseCaches(false);
									updateCon.setRequestProperty("Accept", "application/json");
									updateCon.setRequestProperty("User-Agent", "VELVIRA-EVOUCHER");
									
									int updateCode = updateCon.getResponseCode();
									
									Log.d("VELVIRA_UPDATE", "VERSION HTTP = " + updateCode);
									
									// Only exactly 200 is parsed. Any other status, including
									// other 2xx codes, skips the check and opens EvoucherActivity.
									if (updateCode == HttpURLConnection.HTTP_OK) {
										InputStream is = updateCon.getInputStream();
										
										BufferedReader br = new BufferedReader(
										new InputStreamReader(is, "UTF-8")
										);
										
										StringBuilder sb = new StringBuilder();
										String line;
										
										// readLine strips line breaks, so the lines are joined
										// without them; JSON only allows newlines as whitespace
										// between tokens.
										while ((line = br.readLine()) != null) {
											sb.append(line);
										}
										
										br.close();
										is.close();
										
										String json = sb.toString();
										
										Log.d("VELVIRA_UPDATE", "JSON = " + json);
										
										// Malformed JSON throws into the catch below, which opens
										// EvoucherActivity. A missing field takes its opt default,
										// e.g. an absent version_code becomes 0.
										JSONObject obj = new JSONObject(json);
										
										int serverVersionCode = obj.optInt("version_code", 0);
										String versionName = obj.optString("version_name", "");
										String title = obj.optString("title", "Pembaruan VELVIRA");
										String message = obj.optString("message",
										"Versi terbaru VELVIRA tersedia."
										);
										String updateUrlText = obj.optString("update_url", "");
										
										PackageManager pm = getPackageManager();
										PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
										
										long currentVersionCode;
										
										// From API 28 the long version code is read, which carries
										// the major part in its upper 32 bits. Older releases only
										// have the int versionCode.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
											currentVersionCode = info.getLongVersionCode();
										} else {
											currentVersionCode = info.versionCode;
										}
										
										Log.d("VELVIRA_UPDATE", "CURRENT = " + currentVersionCode);
										Log.d("VELVIRA_UPDATE", "SERVER = " + serverVersionCode);
										Log.d("VELVIRA_UPDATE", "VERSION NAME = " + versionName);
										
										// Checks run in this order. A version_code of 0 or less,
										// including a missing one, skips the check. Next, an
										// installed code at or above the server's means up to
										// date, e.g. 12 against 12 opens EvoucherActivity. Only a
										// case like 11 against 12 with a non-blank update_url
										// reaches the dialog.
										if (serverVersionCode <= 0) {
											Log.e("VELVIRA_UPDATE", "version_code tidak valid");
											
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Intent i = new Intent(
													MainActivity.this,
													EvoucherActivity.class
													);
													
													startActivity(i);
													finish();
												}
											});
										} else if (currentVersionCode >= serverVersionCode) {
											Log.d("VELVIRA_UPDATE", "APLIKASI SUDAH TERBARU");
											
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Intent i = new Intent(
													MainActivity.this,
													EvoucherActivity.class
													);
													
													startActivity(i);
													finish();
												}
											});
										} else if (updateUrlText == null ||
										updateUrlText.trim().equals("")) {
											// A newer version without a usable URL cannot be
											// offered, so the app continues.
											Log.e("VELVIRA_UPDATE", "update_url kosong");
											
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Intent i = new Intent(
													MainActivity.this,
													EvoucherActivity.class
													);
													
													startActivity(i);
													finish();
												}
											});
										} else {
											Log.d("VELVIRA_UPDATE", "UPDATE TERSEDIA");
											
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														// The view is inflated with a null parent, so the
														// root's layout params are dropped; the width is set
														// on the window after show.
														View dialogView = getLayoutInflater()
														.inflate(R.layout.update_dialog, null);
														
														TextView titleView = dialogView.findViewById(
														R.id.updateTitle
														);
														
														TextView nameView = dialogView.findViewById(
														R.id.updateAppName
														);
														
														TextView versionView = dialogView.findViewById(
														R.id.updateVersion
														);
														
														TextView messageView = dialogView.findViewById(
														R.id.updateMessage
														);
														
														TextView btnUpdate = dialogView.findViewById(
														R.id.btnUpdateNow
														);
														
														titleView.setText(title);
														nameView.setText("VELVIRA E-VOUCHER");
														versionView.setText(
														"Versi terbaru: " + versionName
														);
														messageView.setText(message);
														
														// The dialog cannot be dismissed by back or an
														// outside touch. The update button opens the URL but
														// leaves the dialog up, so the key listener below is
														// the only way out.
														final Dialog updateDialog =
														new Dialog(MainActivity.this);
														
														updateDialog.setContentView(dialogView);
														updateDialog.setCancelable(false);
														updateDialog.setCanceledOnTouchOutside(false);
														
														updateDialog.setOnKeyListener(
														new DialogInterface.OnKeyListener() {
															@Override
															public boolean onKey(
															DialogInterface dialog,
															int keyCode,
															KeyEvent event
															) {
																// Only ACTION_UP acts. The DOWN event of the same
																// press returns false and closes nothing.
																if (keyCode == KeyEvent.KEYCODE_BACK &&
																event.getAction() == KeyEvent.ACTION_UP) {
																	
																	updateDialog.dismiss();
																	// This sends the task to the background and
																	// finishes the splash, so reopening the app runs
																	// the check and shows the dialog again.
																	moveTaskToBack(true);
																	finish();
																	
																	return true;
																}
																
																return false;
															}
														}
														);
														
														// A transparent window background lets the layout's
														// own shape show instead of the default dialog
														// frame.
														if (updateDialog.getWindow() != null) {
															updateDialog.getWindow().setBackgroundDrawable(
															new ColorDrawable(Color.TRANSPARENT)
															);
														}
														
														btnUpdate.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																// If no app can open the URL, the exception is
																// caught and a toast appears while the dialog stays
																// open.
																try {
																	Intent browserIntent =
																	new Intent(Intent.ACTION_VIEW);
																	
																	browserIntent.setData(
																	Uri.parse(updateUrlText.trim())
																	);
																	
																	startActivity(browserIntent);
																	
																} catch (Exception e) {
																	Log.e("VELVIRA_UPDATE",
																	"GAGAL MEMBUKA UPDATE",
																	e
																	);
																	
																	Toast.makeText(
																	MainActivity.this,
																	"Tidak dapat membuka halaman update.",
																	Toast.LENGTH_LONG
																	).show();
																}
															}
														});
														
														updateDialog.show();
														
														// The window width is set after show, e.g. a 1080 px
														// wide screen gives (int) (1080 × 0.88) = 950 px.
														if (updateDialog.getWindow() != null) {
															int width =
															(int) (getResources()
															.getDisplayMetrics().widthPixels * 0.88);
															
															updateDialog.getWindow().setLayout(
															width,
															WindowManager.LayoutParams.WRAP_CONTENT
															);
														}
														
														Log.d("VELVIRA_UPDATE", "UPDATE DIALOG DITAMPILKAN");
														
													} catch (Exception e) {
														// Any failure while building or showing the dialog,
														// such as a view id absent from update_dialog, skips
														// the prompt and continues to EvoucherActivity.
														Log.e("VELVIRA_UPDATE", "UPDATE DIALOG ERROR", e);
														
														Intent i = new Intent(
														MainActivity.this,
														EvoucherActivity.class
														);
														
														startActivity(i);
														finish();
													}
												}
											});
										}
									} else {
										Log.e("VELVIRA_UPDATE",
										"version.json tidak dapat diakses"
										);
										
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Intent i = new Intent(
												MainActivity.this,
												EvoucherActivity.class
												);
												
												startActivity(i);
												finish();
											}
										});
									}
								} catch (Exception e) {
									// This catches I/O, JSON and package lookup failures of the
									// version check. The server was reachable, so the user is let
									// through.
									Log.e("VELVIRA_UPDATE", "CHECK UPDATE ERROR", e);
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Intent i = new Intent(
											MainActivity.this,
											EvoucherActivity.class
											);
											
											startActivity(i);
											finish();
										}
									});
								} finally {
									// This runs on every path out of the version check, after any
									// UI runnable has been posted.
									if (updateCon != null) {
										updateCon.disconnect();
									}
								}
								
							} else {
								// Unlike a failed version check, an unreachable server blocks: the
								// splash stays with the offline message, and this code does not
								// retry.
								Log.e("VELVIRA_CONNECTION", "SERVER VELVIRA TIDAK BISA DIAKSES");
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										status.setText("Hubungkan ke internet");
										status.setAlpha(1f);
										
										try {
											loading.setVisibility(View.VISIBLE);
											loading.playAnimation();
										} catch (Exception e) {
										}
									}
								});
							}
							
						} catch (Exception e) {
							// Timeouts, a missing network and other exceptions from the probe end
							// here, with the same screen as a failing status code.
							Log.e("VELVIRA_CONNECTION", "GAGAL TERHUBUNG KE VELVIRA", e);
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									status.setText("Hubungkan ke internet");
									status.setAlpha(1f);
									
									try {
										loading.setVisibility(View.VISIBLE);
										loading.playAnimation();
									} catch (Exception ex) {
									}
								}
							});
							
						} finally {
							// con is still set here only when the probe ended before the version
							// check nulled it.
							if (con != null) {
								con.disconnect();
							}
						}
					}
				}).start();
			}
		}, 3000);
	}
	
}
