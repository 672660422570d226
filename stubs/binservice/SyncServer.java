// Stands in for the BinScan sync server ("binservice"). It keeps its data in memory, loaded from a
// JSON file in the download's shape (tenants, properties with requestedBins, bins, systemPrefs):
//   GET <base>/download/<device>        the data
//   PUT <base>/updatesynctime/<device>  notes the device's sync time
//   PUT <base>/upload/<device>          takes {bins, comments}: a bin replaces the one with its barcode
// Run: java binservice.SyncServer <port> <data.json>; base is /binservice/sync.
package binservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;

public class SyncServer implements HttpHandler {

	public static final String BASE = "/binservice/sync";

	private final ObjectMapper mapper = new ObjectMapper();
	private final ObjectNode data;
	private final HttpServer server;

	public SyncServer(int port, File dataFile) throws IOException {
		data = (ObjectNode) mapper.readTree(dataFile);
		for (String list : new String[] { "tenants", "properties", "bins", "comments" }) {
			if (!data.has(list)) {
				data.putArray(list);
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(BASE, this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
		String method = exchange.getRequestMethod();
		int status = 404;
		byte[] body = new byte[0];
		if (path.length == 3 && path[2].length() > 0) {
			String action = path[1];
			if (action.equals("download") && method.equals("GET")) {
				status = 200;
				body = mapper.writeValueAsBytes(data);
			} else if (action.equals("updatesynctime") && method.equals("PUT")) {
				status = 200;
				data.with("syncTimes").put(path[2], new Date().toString());
			} else if (action.equals("upload") && method.equals("PUT")) {
				try {
					upload(mapper.readTree(exchange.getRequestBody()));
					status = 200;
				} catch (IOException e) {
					status = 400;
				}
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void upload(JsonNode upload) {
		ArrayNode bins = (ArrayNode) data.get("bins");
		for (JsonNode bin : upload.path("bins")) {
			ObjectNode kept = (ObjectNode) bin.deepCopy();
			// a bin refers to its property by id, as in the download
			if (bin.path("property").has("id")) {
				kept.putObject("property").put("id", bin.get("property").get("id").asLong());
			}
			int i = 0;
			while (i < bins.size() && !bins.get(i).path("barcode").equals(bin.path("barcode"))) {
				i++;
			}
			if (i < bins.size()) {
				bins.set(i, kept);
			} else {
				bins.add(kept);
			}
		}
		for (JsonNode comment : upload.path("comments")) {
			((ArrayNode) data.get("comments")).add(comment);
		}
	}

	public static void main(String[] args) throws IOException {
		SyncServer server = new SyncServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("binservice stand-in on http://localhost:" + server.getPort() + BASE);
	}
}
