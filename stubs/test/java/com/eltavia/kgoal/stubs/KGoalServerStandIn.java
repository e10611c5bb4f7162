/*
 * Stand-in for the app's REST server, which cannot be had. It answers what the client code calls
 * (POST /users, POST /sessions, PATCH /users/{id}, POST /account/password-reset, POST and GET
 * /workouts) on 127.0.0.1:45380, and serves a version file as GET /app/android-version.json on
 * 127.0.0.1:443, both over HTTPS with the self-signed certificate of stubs/server-stand-in.p12, which
 * the tests' JVM trusts (javax.net.ssl.trustStore in the pom). Users, tokens, PINs and workouts live in memory while it runs; passwords, tokens
 * and PINs are checked. Errors carry a "message" key, success bodies never do. The PIN that a real
 * server would e-mail is printed. stubs/hosts maps the app's server host names to 127.0.0.1.
 */
package com.eltavia.kgoal.stubs;

import com.eltavia.kgoal.model.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KGoalServerStandIn {

	private static final String[] DATE_KEYS = {"start_date", "end_date"};
	private static final File KEY_STORE = new File("stubs/server-stand-in.p12");
	private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();

	private final HttpServer api;
	private final HttpServer versionServer;
	private final File versionFile;
	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<String, String> pins = new HashMap<String, String>();
	private final Map<String, JsonObject> workouts = new LinkedHashMap<String, JsonObject>();
	private final SecureRandom random = new SecureRandom();
	private long nextWorkoutId = 1;

	private static class Account {
		int id;
		String email, password, name, userName;
	}

	/** A refused request: answered with this status and {"message": text}. */
	private static class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private KGoalServerStandIn(File versionFile) throws IOException {
		this.versionFile = versionFile;
		api = httpsServer(45380);
		try {
			versionServer = httpsServer(443);
		} catch (IOException e) {
			api.stop(0);
			throw e;
		}
		api.createContext("/", this::handleApi);
		versionServer.createContext("/", this::handleVersion);
		api.start();
		versionServer.start();
	}

	/** Binds the API on 127.0.0.1:45380 and versionFile, as /app/android-version.json, on 127.0.0.1:443. */
	public static KGoalServerStandIn start(File versionFile) throws IOException {
		return new KGoalServerStandIn(versionFile);
	}

	public void stop() {
		api.stop(0);
		versionServer.stop(0);
	}

	/** The password-reset PIN last "mailed" to this e-mail and not yet used, or null. */
	public synchronized String lastPin(String email) {
		return pins.get(email.toLowerCase(Locale.ROOT));
	}

	public static void main(String[] args) throws Exception {
		start(new File("stubs/android-version.json"));
		System.out.println("Server stand-in listening on 127.0.0.1:45380 and 127.0.0.1:443");
		Thread.currentThread().join();
	}

	private static HttpsServer httpsServer(int port) throws IOException {
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, KEY_STORE_PASSWORD);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, KEY_STORE_PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			return server;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private synchronized void handleApi(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonObject reply;
		try {
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
			if (request.equals("POST /users")) {
				reply = signUp(body);
			} else if (request.equals("POST /sessions")) {
				reply = logIn(body);
			} else if (request.startsWith("PATCH /users/")) {
				reply = changeUser(Integer.parseInt(request.substring("PATCH /users/".length())), authorizedUser(exchange), body);
			} else if (request.equals("POST /account/password-reset")) {
				reply = resetPassword(body);
			} else if (request.equals("POST /workouts")) {
				reply = saveWorkouts(authorizedUser(exchange), body);
			} else if (request.equals("GET /workouts")) {
				reply = listWorkouts(authorizedUser(exchange));
			} else {
				throw new Refused(404, "Not found: " + request);
			}
		} catch (Refused e) {
			status = e.status;
			reply = message(e.getMessage());
		} catch (Exception e) {
			status = 400;
			reply = message("Bad request: " + e);
		}
		send(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void handleVersion(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/app/android-version.json")) {
			send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			send(exchange, 200, Files.readAllBytes(versionFile.toPath()));
		} catch (IOException e) {
			send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
		}
	}

	private JsonObject signUp(JsonObject body) throws Refused {
		Account account = new Account();
		account.email = text(body, User.emailStr);
		account.password = text(body, User.passwordStr);
		account.name = text(body, User.nameStr);
		account.userName = text(body, User.userNameStr);
		if (account.email.isEmpty() || account.password.isEmpty() || account.userName.isEmpty()) {
			throw new Refused(400, "E-mail, user name and password are required");
		}
		for (Account other : accounts) {
			if (other.email.equalsIgnoreCase(account.email) || other.userName.equals(account.userName)) {
				throw new Refused(409, "An account with this e-mail already exists");
			}
		}
		account.id = accounts.size() + 1;
		accounts.add(account);
		JsonObject reply = new JsonObject();
		reply.addProperty("user_id", account.id);
		return reply;
	}

	private JsonObject logIn(JsonObject body) throws Refused {
		String userName = text(body, User.userNameStr);
		String password = text(body, User.passwordStr);
		for (Account account : accounts) {
			if (account.userName.equals(userName) && account.password.equals(password)) {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, account.id);
				JsonObject reply = new JsonObject();
				reply.addProperty("token", token);
				reply.addProperty("user_id", account.id);
				return reply;
			}
		}
		throw new Refused(401, "Wrong user name or password");
	}

	/** Partial update: only the fields sent non-empty change; a password sent empty is refused. */
	private JsonObject changeUser(int userId, int authorizedId, JsonObject body) throws Refused {
		if (userId != authorizedId) {
			throw new Refused(403, "Not allowed to change this account");
		}
		Account account = accounts.get(userId - 1);
		if (body.has(User.passwordStr) && text(body, User.passwordStr).isEmpty()) {
			throw new Refused(400, "A new password is required");
		}
		String email = text(body, User.emailStr);
		for (Account other : accounts) {
			if (other != account && other.email.equalsIgnoreCase(email)) {
				throw new Refused(409, "An account with this e-mail already exists");
			}
		}
		if (!email.isEmpty()) {
			account.email = email;
		}
		if (!text(body, User.passwordStr).isEmpty()) {
			account.password = text(body, User.passwordStr);
		}
		if (!text(body, User.nameStr).isEmpty()) {
			account.name = text(body, User.nameStr);
		}
		return new JsonObject();
	}

	/** Step 1 ({email}) "mails" a PIN; step 2 ({email, token: PIN, password}) sets the password. */
	private JsonObject resetPassword(JsonObject body) throws Refused {
		String email = text(body, User.emailStr).toLowerCase(Locale.ROOT);
		Account account = null;
		for (Account candidate : accounts) {
			if (candidate.email.equalsIgnoreCase(email)) {
				account = candidate;
			}
		}
		if (account == null) {
			throw new Refused(404, "No account with this e-mail");
		}
		if (!body.has("token")) {
			String pin = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
			pins.put(email, pin);
			System.out.println("Password-reset PIN for " + email + ": " + pin);
		} else if (!text(body, "token").equals(pins.get(email))) {
			throw new Refused(400, "Wrong PIN");
		} else if (text(body, User.passwordStr).isEmpty()) {
			throw new Refused(400, "A new password is required");
		} else {
			account.password = text(body, User.passwordStr);
			pins.remove(email);
		}
		return new JsonObject();
	}

	/** Upserts by uuid, stamping sync_date now; a uuid already held by another user is left out of the reply. */
	private JsonObject saveWorkouts(int userId, JsonObject body) throws Exception {
		JsonArray saved = new JsonArray();
		for (JsonElement element : body.getAsJsonArray("workouts")) {
			JsonObject sent = element.getAsJsonObject().deepCopy();
			sent.remove("id");
			sent.remove("user_id");
			for (String dateKey : DATE_KEYS) {
				if (sent.has(dateKey)) {
					sent.add(dateKey, dateObject(gmtFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text(sent, dateKey))));
				}
			}
			sent.add("sync_date", dateObject(new Date()));
			String uuid = text(sent, "uuid");
			if (uuid.isEmpty()) {
				throw new Refused(400, "A workout needs a uuid");
			}
			JsonObject workout = workouts.get(uuid);
			if (workout != null && workout.get("user_id").getAsInt() != userId) {
				continue;
			}
			if (workout == null) {
				workout = new JsonObject();
				workout.addProperty("id", nextWorkoutId++);
				workout.addProperty("user_id", userId);
				workouts.put(uuid, workout);
			}
			for (Entry<String, JsonElement> field : sent.entrySet()) {
				workout.add(field.getKey(), field.getValue());
			}
			saved.add(workout);
		}
		JsonObject reply = new JsonObject();
		reply.add("workouts", saved);
		return reply;
	}

	private JsonObject listWorkouts(int userId) {
		JsonArray list = new JsonArray();
		for (JsonObject workout : workouts.values()) {
			if (workout.get("user_id").getAsInt() == userId) {
				list.add(workout);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("workouts", list);
		return reply;
	}

	/** The user of an "Authorization: Basic base64(user_id:token)" or "Token token" header. */
	private int authorizedUser(HttpExchange exchange) throws Refused {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Token ")) {
			Integer owner = tokens.get(authorization.substring("Token ".length()).trim());
			if (owner != null) {
				return owner;
			}
		} else if (authorization != null && authorization.startsWith("Basic ")) {
			String[] idAndToken = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
					StandardCharsets.UTF_8).split(":", 2);
			Integer owner = idAndToken.length == 2 ? tokens.get(idAndToken[1]) : null;
			if (owner != null && String.valueOf(owner).equals(idAndToken[0])) {
				return owner;
			}
		}
		throw new Refused(401, "Not logged in");
	}

	private static String text(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static JsonObject message(String text) {
		JsonObject reply = new JsonObject();
		reply.addProperty("message", text);
		return reply;
	}

	private static JsonObject dateObject(Date date) {
		JsonObject reply = new JsonObject();
		reply.addProperty("_date", gmtFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date));
		return reply;
	}

	private static SimpleDateFormat gmtFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
