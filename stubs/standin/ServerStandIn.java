// STAND-IN: answers for https://portal.example and https://app.example, which can't be had here.
// An HTTP server on 127.0.0.1 with the three calls the app's own HTTP code makes, and a handler
// that sends those two https hosts to it. Pages are not served: the WebView is Robolectric's shadow.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerStandIn {
	/** System properties: the port of the running stand-in, and the settings named in the README. */
	public static final String PORT = "standin.port";
	public static final String VERSION_JSON = "velvira.versionJson";
	public static final String PORTAL_DOWN = "velvira.portalDown";
	public static final String CHATS = "velvira.chats";

	private final HttpServer server;
	private final JSONArray chats;

	private ServerStandIn() throws Exception {
		File chatsFile = new File(System.getProperty(CHATS, "stubs/chats.json"));
		chats = new JSONArray(new String(Files.readAllBytes(chatsFile.toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
	}

	/** Starts a stand-in with the chats file's data and routes the two https hosts to it. */
	public static ServerStandIn start() throws Exception {
		routeHttpsHere();
		return new ServerStandIn();
	}

	public void stop() {
		server.stop(0);
	}

	private static void routeHttpsHere() {
		try {
			// Once per JVM; the port is read at each call, since each Robolectric sandbox loads
			// this class anew.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					if (!u.getHost().equals("portal.example") && !u.getHost().equals("app.example")) {
						throw new IOException("no route to " + u.getHost() + " here");
					}
					String file = u.getFile().isEmpty() ? "/" : u.getFile();
					// Unlike the JDK's own https handler, this returns a plain HTTP connection to
					// the local server, so no TLS handshake takes place. Any host other than the
					// two routed here fails with an IOException instead of being reached.
					return new URL("http://127.0.0.1:" + System.getProperty(PORT) + file).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier sandbox
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/")) {
				boolean down = Boolean.getBoolean(PORTAL_DOWN);
				answer(ex, down ? 503 : 200, "text/html", down ? "" : "<html><body>VELVIRA E-VOUCHER</body></html>");
			} else if (path.equals("/mobile/update/version.json")) {
				String name = System.getProperty(VERSION_JSON);
				if (name == null || !new File(name).isFile()) {
					answer(ex, 404, "application/json", "{}");
				} else {
					answer(ex, 200, "application/json", new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8));
				}
			} else if (path.equals("/mobile/api/chat/read.php") && ex.getRequestMethod().equals("POST")) {
				JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				markRead(ex, request.optString("chat_token"), request.optString("phone"), request.optString("reader"));
			} else {
				answer(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			answer(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** Marks read the reader's unread messages from the other side in the chat named by chat_token, else by phone. */
	private synchronized void markRead(HttpExchange ex, String chatToken, String phone, String reader) throws Exception {
		if (chatToken.isEmpty() && phone.isEmpty()) {
			answer(ex, 400, "application/json", failure("chat_token atau phone wajib diisi"));
			return;
		}
		JSONObject chat = find("chat_token", chatToken);
		if (chat == null) {
			chat = find("phone", phone);
		}
		if (chat == null) {
			answer(ex, 404, "application/json", failure("Chat tidak ditemukan"));
			return;
		}
		int marked = 0;
		JSONArray messages = chat.getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			if (!message.optBoolean("read") && !reader.equals(message.optString("sender"))) {
				message.put("read", true);
				marked++;
			}
		}
		JSONObject data = new JSONObject().put("marked", marked).put("updated", marked > 0 ? 1 : 0);
		answer(ex, 200, "application/json", new JSONObject().put("success", true).put("data", data).toString());
	}

	private JSONObject find(String key, String value) throws Exception {
		for (int i = 0; !value.isEmpty() && i < chats.length(); i++) {
			if (value.equals(chats.getJSONObject(i).optString(key))) {
				return chats.getJSONObject(i);
			}
		}
		return null;
	}

	private static String failure(String message) throws Exception {
		return new JSONObject().put("success", false).put("message", message).toString();
	}

	private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
