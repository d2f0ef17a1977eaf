// Stand-in for the cross-promotion push server: a static file server on 127.0.0.1 (port chosen at start)
// serving one folder, as stubs/push-server. The app keeps its own server address; the JVM's
// http.proxyHost / http.proxyPort settings send its requests here.
package com.renbevex.shootbubbles;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
	private final HttpServer server_;
	private final List<String> requestedPaths_ = new CopyOnWriteArrayList<String>();

	public PushServer(final File root) throws IOException {
		server_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server_.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requestedPaths_.add(path);
			File file = new File(root, path).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server_.start();
	}

	public int getPort() {
		return server_.getAddress().getPort();
	}

	public List<String> getRequestedPaths() {
		return requestedPaths_;
	}

	public void stop() {
		server_.stop(0);
	}
}
