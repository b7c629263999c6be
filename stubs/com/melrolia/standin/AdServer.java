// Stand-in for the ad server AdConfigFetcher posts to (the maker's server, not reachable): HTTP on
// loopback. POST /config opens the token (AES under the key its last 10 letters give) and answers
// {"status":1,"msg":"<url of /ad.png>"} when it carries the expected app id, else {"status":0};
// GET /ad.png serves the image.
package com.melrolia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AdServer {
	public final AtomicInteger imageRequests = new AtomicInteger();
	private final HttpServer http;
	private final String appId;
	private final byte[] image;

	public AdServer(String appId, byte[] image) throws IOException {
		this.appId = appId;
		this.image = image;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/config", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String token = URLDecoder.decode(form.substring("token=".length()), "UTF-8").replace("%2b", "+");
				boolean ok = false;
				try {
					ok = new org.json.JSONObject(open(token)).getString("appid").equals(AdServer.this.appId);
				} catch (Exception e) {
					// not a token of this app
				}
				reply(ex, (ok ? "{\"status\":1,\"msg\":\"" + url("/ad.png") + "\"}" : "{\"status\":0}")
						.getBytes(StandardCharsets.UTF_8));
			}
		});
		http.createContext("/ad.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				imageRequests.incrementAndGet();
				reply(ex, AdServer.this.image);
			}
		});
		http.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	public void stop() {
		http.stop(0);
	}

	private static String open(String token) throws Exception {
		String stamp = token.substring(token.length() - 10);
		String key = "" + stamp.charAt(0) + stamp.charAt(2) + stamp.charAt(4) + stamp.charAt(6) + stamp.charAt(7)
				+ stamp.charAt(8) + "0000000000";
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
		byte[] sealed = Base64.getDecoder().decode(token.substring(0, token.length() - 10));
		return new String(aes.doFinal(sealed), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
