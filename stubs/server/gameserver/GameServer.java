/*
 * Stand-in for the game's server: put_score and get_leader_board over HTTP on 127.0.0.1, kept in
 * an in-memory table. Start it alone with
 *   java stubs/server/gameserver/GameServer.java API_KEY [PORT]
 * (port 9395 unless given). Each request's cs must be the checksum that the app builds with
 * API_KEY; a wrong one, or an unknown user_id, gets an error body that is not JSON.
 */
package gameserver;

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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

	private record Score(int user, int map, int score, long time) {
	}

	private final String apiKey;
	private final List<String> users = new ArrayList<>();
	private final List<Score> scores = new ArrayList<>();

	private GameServer(String apiKey) {
		this.apiKey = apiKey;
	}

	public static HttpServer start(String apiKey, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new GameServer(apiKey)::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 9395);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String ftn = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> form = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2)
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		String reply;
		int status = 200;
		try {
			reply = answer(ftn, form);
		} catch (IllegalArgumentException e) {
			reply = "error: " + e.getMessage();
			status = 400;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String ftn, Map<String, String> form) {
		StringBuilder checked = new StringBuilder(ftn);
		form.forEach((name, value) -> {
			if (!name.equals("cs"))
				checked.append(name).append(value);
		});
		if (!md5(checked.append(apiKey).toString()).equals(form.get("cs")))
			throw new IllegalArgumentException("wrong checksum");
		int map = Integer.parseInt(form.get("map_id"));
		if (ftn.equals("put_score")) {
			int score = Integer.parseInt(form.get("score"));
			String name = form.get("username");
			if (name != null && !users.contains(name))
				users.add(name);
			int user = name != null ? users.indexOf(name) + 1 : knownUser(form.get("user_id"));
			scores.add(new Score(user, map, score, System.currentTimeMillis() / 1000));
			Map<Integer, Integer> best = bestScores(map);
			int mine = best.get(user);
			int rank = rank(best, user);
			int nextTarget = best.values().stream().filter(s -> s > mine).min(Integer::compare).orElse(mine);
			long worse = best.values().stream().filter(s -> s < mine).count();
			return "{\"user_id\":" + user + ",\"percentile\":" + (100 * worse / best.size())
					+ ",\"rank\":" + rank + ",\"next_rank\":" + Math.max(rank - 1, 1)
					+ ",\"next_target\":" + nextTarget + "}";
		}
		if (ftn.equals("get_leader_board")) {
			int user = knownUser(form.get("user_id"));
			Map<Integer, Integer> best = bestScores(map);
			List<Score> latest = new ArrayList<>();
			for (Score s : scores)
				if (s.map() == map)
					latest.add(0, s);
			List<Score> highest = new ArrayList<>(latest);
			highest.sort(Comparator.comparingInt(Score::score).reversed());
			return "{\"rank\":\"" + (best.containsKey(user) ? String.valueOf(rank(best, user)) : "")
					+ "\",\"latest\":" + rows(latest) + ",\"highest\":" + rows(highest) + "}";
		}
		throw new IllegalArgumentException("unknown function " + ftn);
	}

	private int knownUser(String userId) {
		int user = Integer.parseInt(userId);
		if (user < 1 || user > users.size())
			throw new IllegalArgumentException("unknown user_id " + userId);
		return user;
	}

	/** Each user's best score on the map; a higher score is better. */
	private Map<Integer, Integer> bestScores(int map) {
		Map<Integer, Integer> best = new HashMap<>();
		for (Score s : scores)
			if (s.map() == map)
				best.merge(s.user(), s.score(), Math::max);
		return best;
	}

	private static int rank(Map<Integer, Integer> best, int user) {
		int mine = best.get(user);
		return 1 + (int) best.values().stream().filter(s -> s > mine).count();
	}

	/** The first ten scores as a JSON array of {time, username, score}. */
	private String rows(List<Score> list) {
		StringBuilder json = new StringBuilder("[");
		for (Score s : list.subList(0, Math.min(10, list.size()))) {
			String name = users.get(s.user() - 1).replace("\\", "\\\\").replace("\"", "\\\"");
			json.append(json.length() > 1 ? "," : "").append("{\"time\":").append(s.time())
					.append(",\"username\":\"").append(name).append("\",\"score\":").append(s.score()).append('}');
		}
		return json.append(']').toString();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
