package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the playlist feed server that PlaylistFetcher names: serves the file ID.json of
 * the folder it is given for a request path ending in /playlists/ID, and 404 for any other. It
 * listens on 127.0.0.1; the fetcher reaches it through the JVM's http.proxyHost and
 * http.proxyPort.
 */
public class FeedServer {
	public static HttpServer start(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File feed = new File(folder, path.substring(path.lastIndexOf('/') + 1) + ".json");
			boolean found = path.contains("/playlists/") && feed.isFile();
			byte[] body = found ? Files.readAllBytes(feed.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
