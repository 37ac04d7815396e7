/*
 * Stand-in for the two servers that the app posts to and that can't be reached from here: the
 * card website and the scan statistics server, on 127.0.0.1, which stubs/hosts makes of both
 * names. POST /pagecontrol.do (HTTP, port 80) looks the posted card_id up in stubs/records.txt
 * and answers the card's consume records page in GB2312; POST /nfcStat/scan.action (HTTPS, port
 * 443, with the key that the build makes in target/stats.p12) keeps each report's fields in
 * reports and answers 200.
 */
package com.midavel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CardWebsite {
	public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
	private static HttpServer server;

	/** Starts the servers once per JVM. */
	public static synchronized void start() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/pagecontrol.do", CardWebsite::query);
			server.start();
			char[] password = "stubstore".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream("target/stats.p12")) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer statServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			statServer.setHttpsConfigurator(new HttpsConfigurator(tls));
			statServer.createContext("/nfcStat/scan.action", exchange -> {
				reports.add(form(exchange));
				answer(exchange, "ok".getBytes(StandardCharsets.US_ASCII), "text/plain");
			});
			statServer.start();
		}
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	// records.txt: card number, time, type, cost, balance, line, entry station, exit station;
	// the page's columns: time, cost, balance, type, line, stations (empty without stations)
	private static void query(HttpExchange exchange) throws IOException {
		String card = form(exchange).get("card_id");
		StringBuilder rows = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("stubs/records.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split(",", -1);
			if (f.length == 8 && f[0].equals(card)) {
				rows.append("<tr><td>").append(f[1]).append("</td><td>").append(f[3]).append("</td><td>")
						.append(f[4]).append("</td><td>").append(f[2]).append("</td><td>").append(f[5])
						.append("</td><td>").append(f[6].isEmpty() ? "" : "进站：" + f[6] + "->出站：" + f[7])
						.append("</td></tr>\n");
			}
		}
		StringBuilder page = new StringBuilder("<html><body>\n<h3>一卡通消费记录查询</h3>\n");
		if (rows.length() > 0) {
			page.append("<TABLE border=\"1\">\n<tr><td colspan=\"6\">卡号：").append(card).append("</td></tr>\n")
					.append("<tr><td>交易时间</td><td>消费(元)</td><td>余额(元)</td><td>交易类型</td><td>线路</td><td>站点</td></tr>\n")
					.append(rows).append("</table>\n");
		} else {
			page.append("<p>未查到该卡</p>\n");
		}
		page.append("</body></html>\n");
		answer(exchange, page.toString().getBytes(Charset.forName("GB2312")), "text/html; charset=GB2312");
	}

	private static void answer(HttpExchange exchange, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
