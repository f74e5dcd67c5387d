/*
 * Stand-in for the app's servers: the im.do service, the *.example image and file hosts and the
 * Teltevik endpoints. A small HTTP server on loopback; the app reaches it through its proxy setting
 * (the standard http.proxyHost/http.proxyPort properties), so requests arrive in proxy form.
 */
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Backend {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** Answers the app's network check, a request for http://www.google.com with no path, which the server cannot route. */
	private final ServerSocket ping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private static volatile int pingPort;
	private static ProxySelector system;

	/** The im.do service and its image host. */
	public final ImService im;

	private Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// the app loads images while its list requests are answered
		server.setExecutor(executor);
		TeltevikBackend.register(this);
		im = ImService.register(this);
		server.start();
		executor.execute(() -> {
			while (!ping.isClosed()) {
				try (Socket s = ping.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					}
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
				}
			}
		});
	}

	/** Starts the server on the given port (0: any free one). */
	public static Backend start(int port) throws IOException {
		return new Backend(port);
	}

	public void handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * Points this JVM's HTTP traffic at the server, as a user's proxy setting would. The network
	 * check the app makes before it listens for pushes (http://www.google.com, no path) goes to
	 * this server's ping socket, which answers 200: nothing leaves the machine.
	 */
	public void setAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		pingPort = ping.getLocalPort();
		if (system == null) {
			system = ProxySelector.getDefault();
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					return "www.google.com".equalsIgnoreCase(uri.getHost())
							? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", pingPort))) : system.select(uri);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
					system.connectFailed(uri, address, e);
				}
			});
		}
	}

	public void stop() {
		server.stop(0);
		try {
			ping.close();
		} catch (IOException e) {
		}
		executor.shutdown();
		im.stop();
	}

	public static void main(String[] args) throws IOException {
		Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend listening on 127.0.0.1:" + backend.getPort());
	}
}
