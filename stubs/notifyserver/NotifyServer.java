/*
 * Stand-in for the push SDK's notify server (https://www.notify-server.example/and_manage/*.php), a
 * server that commands devices and is not part of this project. It serves HTTPS on 127.0.0.1 with a
 * certificate for www.notify-server.example that the JDK's keytool makes once per JVM, makes this
 * JVM's HTTPS connections trust it (as a device trusts the real server's), and points the JVM's
 * HTTPS proxy at a tunnel to itself, so the SDK's URLs stay as written. It records and prints each
 * POSTed form, and answers getnewinfo.php with the info record its operator put in the data file for
 * the posted pkgname (a properties file: pkgname=num,?,title,body,?,url), "0" when there is none.
 */
package notifyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class NotifyServer {

	private static final String HOST = "www.notify-server.example";
	private static SSLContext sTls;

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
	private final HttpsServer mServer;
	private final ServerSocket mTunnel;

	private NotifyServer(Path dataFile) throws Exception {
		mDataFile = dataFile;
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		mServer.createContext("/and_manage/", this::handle);
		mTunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
	}

	/** Starts the server, makes the JVM trust it and points the JVM's HTTPS proxy at its tunnel. */
	public static NotifyServer start(Path dataFile) throws Exception {
		NotifyServer server = new NotifyServer(dataFile);
		server.mServer.start();
		new Thread(server::tunnel, "notify-server tunnel").start();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.mTunnel.getLocalPort()));
		return server;
	}

	public void stop() {
		try {
			mTunnel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mServer.stop(0);
	}

	/** A key pair and certificate for HOST, made by the JDK's keytool, that the server shows and the JVM trusts. */
	private static synchronized SSLContext tls() throws Exception {
		if (sTls == null) {
			Path store = Files.createTempDirectory("notify-server").resolve("server.p12");
			String password = "notify-server";
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", password,
					"-alias", HOST, "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST, "-validity", "2")
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(store)) {
				keys.load(in, password.toCharArray());
			}
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			trusted.load(null, null);
			trusted.setCertificateEntry(HOST, keys.getCertificate(HOST));
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password.toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(trusted);
			sTls = SSLContext.getInstance("TLS");
			sTls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		}
		return sTls;
	}

	/** Answers each proxy CONNECT and joins the connection to the HTTPS server. */
	private void tunnel() {
		while (!mTunnel.isClosed()) {
			try {
				Socket client = mTunnel.accept();
				InputStream in = client.getInputStream();
				// The CONNECT request's head ends with an empty line.
				for (int last = 0, b; last != 0x0D0A0D0A && (b = in.read()) >= 0; ) {
					last = (last << 8) | b;
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort());
				new Thread(() -> pipe(client, server)).start();
				new Thread(() -> pipe(server, client)).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side has closed
		}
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
