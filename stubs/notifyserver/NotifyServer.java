/*
 * Stand-in for the push SDK's notify server (www.notify-server.example/and_manage/*.php), a server
 * that commands devices and is not part of this project. It runs on 127.0.0.1 and points this
 * JVM's HTTP proxy at itself, so the SDK's URLs stay as written. It records and prints each POSTed
 * form, and answers getnewinfo.php with the info record its operator put in the data file for the
 * posted pkgname (a properties file: pkgname=num,?,title,body,?,url), "0" when there is none.
 */
package notifyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NotifyServer {

	/** One POSTed form. */
	public static final class Request {
		public final String path;
		public final Map<String, String> form;

		Request(String path, Map<String, String> form) {
			this.path = path;
			this.form = form;
		}
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	private final Path mDataFile;
	private final HttpServer mServer;

	private NotifyServer(Path dataFile) throws IOException {
		mDataFile = dataFile;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/and_manage/", this::handle);
	}

	/** Starts the server and points the JVM's HTTP proxy at it. */
	public static NotifyServer start(Path dataFile) throws IOException {
		NotifyServer server = new NotifyServer(dataFile);
		server.mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.mServer.getAddress().getPort()));
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		requests.add(new Request(path, form));
		System.out.println("notify-server: " + exchange.getRequestMethod() + " " + path + " " + form);

		String answer = "";
		if (path.endsWith("/getnewinfo.php")) {
			answer = readInfo().getProperty(String.valueOf(form.get("pkgname")), "0");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Properties readInfo() throws IOException {
		Properties info = new Properties();
		if (mDataFile != null && Files.exists(mDataFile)) {
			try (Reader reader = Files.newBufferedReader(mDataFile, StandardCharsets.UTF_8)) {
				info.load(reader);
			}
		}
		return info;
	}
}
