// Stand-in for the ad network's server (d.sample-network.example, which src/test/hosts points at
// 127.0.0.1); the real server is not part of the project. It listens on 127.0.0.1:80 (the code's
// URLs name no port) and answers:
//   GET /ad/json/?sid=..&orientation=..&app=..&count=..&aid=1|2  one ad as JSON, the form that
//       AdParser reads; an ad whose id aid does not list while one is left, picked by count; an
//       empty body for a sid it does not know. It counts the visits in the cookie "visits".
//   GET /ad/image/<id>-<orientation>.png  the ad's image, a PNG of one colour that it makes.
// start()/stop() from a test or the start program; fail(true) makes it answer 500 to everything
// until fail(false) or the next start().
package jp.selmefen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class AdServerStub
{
	// sids it knows; the game passes "YOUR_AD_APP_ID"
	public static final List<String> SIDS = List.of("YOUR_AD_APP_ID", "SAMPLE_APP_ID");

	// each sid has the ads 1..3; the colour of each ad's image
	private static final int[] COLORS = { 0xCC2222, 0x22AA22, 0x2244CC };

	private static HttpServer server = null;
	private static volatile boolean failing = false;

	// the last ad request, for the tests
	static volatile URI lastUri = null;
	static volatile String lastCookie = null;

	public static synchronized void start() throws IOException
	{
		if (server != null) return;
		failing = false;
		lastUri = null;
		lastCookie = null;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/ad/json/", AdServerStub::answerAd);
		server.createContext("/ad/image/", AdServerStub::answerImage);
		server.start();
	}

	public static synchronized void stop()
	{
		if (server == null) return;
		server.stop(0);
		server = null;
	}

	// true: every request gets 500
	public static void fail(boolean on)
	{
		failing = on;
	}

	private static void answerAd(HttpExchange exchange) throws IOException
	{
		lastUri = exchange.getRequestURI();
		lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (failing)
		{
			send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> query = new HashMap<>();
		String raw = lastUri.getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}

		int visits = 1;
		Matcher m = Pattern.compile("visits=(\\d+)").matcher(lastCookie == null ? "" : lastCookie);
		if (m.find()) visits = Integer.parseInt(m.group(1)) + 1;
		exchange.getResponseHeaders().add("Set-Cookie", "visits=" + visits + "; Path=/");

		String body = "";
		if (SIDS.contains(query.get("sid")))
		{
			List<String> shown = Arrays.asList(query.getOrDefault("aid", "").split("\\|"));
			List<Integer> left = new ArrayList<>();
			for (int id = 1; id <= COLORS.length; id++) if (!shown.contains(Integer.toString(id))) left.add(id);
			if (left.isEmpty()) for (int id = 1; id <= COLORS.length; id++) left.add(id);
			int count = 0;
			try { count = Integer.parseInt(query.getOrDefault("count", "0")); } catch (NumberFormatException e) { }
			int id = left.get(Math.floorMod(count, left.size()));
			String orientation = "landscape".equals(query.get("orientation")) ? "landscape" : "portrait";
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			body = "{\"id\": " + id + ", \"image\": \"" + base + "/ad/image/" + id + "-" + orientation + ".png\", \"link\": \"" + base + "/ad/click/" + id + "\"}";
		}
		send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answerImage(HttpExchange exchange) throws IOException
	{
		Matcher m = Pattern.compile("/ad/image/(\\d+)-(portrait|landscape)\\.png").matcher(exchange.getRequestURI().getPath());
		int index = m.matches() ? Integer.parseInt(m.group(1)) - 1 : -1;
		if (failing || index < 0 || index >= COLORS.length)
		{
			send(exchange, failing ? 500 : 404, "text/plain", new byte[0]);
			return;
		}
		boolean landscape = "landscape".equals(m.group(2));
		BufferedImage image = new BufferedImage(landscape ? 80 : 60, landscape ? 60 : 80, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, COLORS[index]);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
