// Stand-in for the version API that MainAct.loadData() asks (api.example, which can't be had here):
// GET /api/client/version/getSimpleUrl.json?cid=CHANNEL answers {"url":…,"title":…} for that channel,
// looked up in a properties file (CHANNEL.url, CHANNEL.title); an unknown channel gets 404.
package cn.zennotra;

import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class VersionApi {

	public static void main(String[] args) throws Exception {
		start(args[0], Integer.parseInt(args[1]));
	}

	public static HttpServer start(String dataFile, int port) throws Exception {
		Properties channels = new Properties();
		channels.load(new FileReader(dataFile, StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/client/version/getSimpleUrl.json", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String cid = query != null && query.startsWith("cid=") ? query.substring(4) : "";
			String url = channels.getProperty(cid + ".url"), title = channels.getProperty(cid + ".title");
			if (url == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = ("{\"url\":" + quote(url) + ",\"title\":" + quote(title) + "}").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
