/*
 * Stand-in for the app's servers: the im.do service, the *.example image and file hosts and the
 * Teltevik endpoints. A small HTTP server on loopback; the app reaches it through its proxy setting
 * (the standard http.proxyHost/http.proxyPort properties), so requests arrive in proxy form.
 */
package backend;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Backend {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** The im.do service and its image host. */
	public final ImService im;

	private Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// the app loads images while its list requests are answered
		server.setExecutor(executor);
		TeltevikBackend.register(this);
		im = ImService.register(this);
		server.start();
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
	 * check the app makes before it listens for pushes (http://www.google.com, no path) stays
	 * direct: this server cannot route a request without a path.
	 */
	public void setAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.setProperty("http.nonProxyHosts", "www.google.com");
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
		im.stop();
	}

	public static void main(String[] args) throws IOException {
		Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend listening on 127.0.0.1:" + backend.getPort());
	}
}
