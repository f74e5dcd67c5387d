/*
 * Stand-in for the app's servers: the im.do service, the *.example image and file hosts and the
 * Teltevik endpoints. A small HTTP server on loopback; the app reaches it through its proxy setting
 * (the standard http.proxyHost/http.proxyPort properties), so requests arrive in proxy form.
 */
package backend;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Backend {

	private final HttpServer server;

	private Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		TeltevikBackend.register(this);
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

	/** Points this JVM's HTTP traffic at the server, as a user's proxy setting would. */
	public void setAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend listening on 127.0.0.1:" + backend.getPort());
	}
}
