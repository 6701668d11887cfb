// Stand-in for the host server's boot class: it loads and runs the capacity plug-in as the host
// would, from the host's settings file, and serves HTTP requests to it. Nothing more.
package myspeedserver.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

public class Boot {

	public static void appLog(String line) {
		System.out.println(line);
	}

	public static void main(String[] args) throws IOException {
		KeyValueLine settings = new KeyValueLine(new String(Files.readAllBytes(Paths.get(args[0]))), '\n');
		String address = settings.get("serveraddress");
		INI.setServerAddress(address);

		IPlugin plugin = new lorlalor.capacity.capacity();
		plugin.setEnabled(true);
		plugin.startup();
		plugin.setServerConfig(settings);
		plugin.startServer();

		int httpPort = (int)settings.get("httpport", 8080L);
		InetSocketAddress bind = (address == null || "any/all".equals(address))
			? new InetSocketAddress(httpPort) : new InetSocketAddress(address, httpPort);
		HttpServer http = HttpServer.create(bind, 0);
		http.createContext("/", exchange -> answer(plugin, exchange));
		http.start();
		appLog("HTTP server started on " + bind);

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			http.stop(0);
			plugin.stopServer();
			plugin.shutdown();
		}));
	}

	private static void answer(IPlugin plugin, HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		boolean includeContent = !"HEAD".equals(exchange.getRequestMethod());
		HttpResponse response = plugin.getHttpResponse(new MySpeedClient(), exchange.getRequestURI().getPath(),
			new KeyValueLine(query == null ? "" : query, '&'), new Vector<>(), new Vector<>(), includeContent);
		if (response == null) response = new HttpResponse(404);
		if (response.contentType != null) exchange.getResponseHeaders().set("Content-Type", response.contentType);
		byte[] content = (response.content == null || !includeContent) ? null : response.content;
		exchange.sendResponseHeaders(response.status, content == null ? -1 : content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (content != null) out.write(content);
		}
	}
}
