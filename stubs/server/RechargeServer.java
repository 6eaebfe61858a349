// Stand-in for the recharge server that RechargeManager posts to, written from the client's code:
// one account and the prepaid cards it may redeem, on the JDK's HTTP server at 127.0.0.1.
// Start: java stubs/server/RechargeServer.java PORT USER PASSWORD CARD[:SERIAL]...
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class RechargeServer {
	private final String user;
	private final String password;
	private final Map<String, String> cardSerials = new HashMap<>();
	private final Set<String> redeemed = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private String nonce;

	public RechargeServer(int port, String user, String password, String... cards) throws IOException {
		this.user = user;
		this.password = password;
		for (String card : cards) {
			String[] noAndSerial = card.split(":", 2);
			cardSerials.put(noAndSerial[0], noAndSerial.length == 2 ? noAndSerial[1] : "");
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			if (nameAndValue.length == 2) {
				form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
			}
		}
		byte[] reply = answer(form).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private synchronized String answer(Map<String, String> form) {
		String type = form.get("type");
		if (!user.equals(form.get("user"))) {
			return "status=109";
		}
		if (type == null) {
			return "status=110,nonce=" + freshNonce();
		}
		if (!type.equals("recharge")) {
			return "status=114";
		}
		String current = nonce;
		nonce = null;
		String cardNo = form.get("cardNo");
		if (cardNo == null) {
			return "status=105";
		}
		if (current == null || !current.equals(form.get("nonce"))) {
			return "status=110<br/>nonce=" + freshNonce();
		}
		if (!md5Hex(current + user + password).equals(form.get("password"))) {
			return "status=108";
		}
		if (!form.getOrDefault("cardSerial", "").equals(cardSerials.get(cardNo))) {
			return "status=119";
		}
		if (!redeemed.add(cardNo)) {
			return "status=120";
		}
		return "status=118<br/>message=Card " + cardNo + " recharged";
	}

	private String freshNonce() {
		nonce = new BigInteger(64, random).toString(16);
		return nonce;
	}

	private static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("usage: java stubs/server/RechargeServer.java PORT USER PASSWORD CARD[:SERIAL]...");
			System.exit(2);
		}
		String[] cards = Arrays.copyOfRange(args, 3, args.length);
		RechargeServer server = new RechargeServer(Integer.parseInt(args[0]), args[1], args[2], cards);
		System.out.println("Recharge server on http://127.0.0.1:" + server.port() + "/");
	}
}
