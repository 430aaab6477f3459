/*
 * Stand-in for a PHP REST provider, as no PHP server can be had here: php.CalcService on the JDK's
 * HTTP server, answering add/{a}/{b}, greet/{name} (with a "greeting" query or form argument) and
 * ping (returns nothing). On start it registers itself as a PHP server does, through phpserver's
 * register/{url}, and writes its method map as the data of /dubbo/php.CalcService.
 * Run: PhpCalcService <port> [phpserver URL, default http://127.0.0.1:8080/phpserver]
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.cytavex.dubbox.plugin.util.DubboApiUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.I0Itec.zkclient.upg.ZkClient;

public class PhpCalcService {

	public static final String SERVICE = "php.CalcService";

	public static HttpServer start(int port, String phpserver) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
			Map<String, String> args = parseArgs(exchange.getRequestURI().getRawQuery());
			args.putAll(parseArgs(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String answer = "no method " + path[0];
			int status = 200;
			if (path[0].equals("add")) {
				answer = String.valueOf(Long.parseLong(path[1]) + Long.parseLong(path[2]));
			} else if (path[0].equals("greet")) {
				answer = args.getOrDefault("greeting", "Hello") + ", " + path[1] + " (port " + exchange.getLocalAddress().getPort() + ")";
			} else if (path[0].equals("ping")) {
				answer = "";
			} else {
				status = 404;
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();

		Map<String, Object> methods = Map.of("add", Map.of("path", "add/{a}/{b}", "returnType", "long"),
				"greet", Map.of("path", "greet/{name}", "returnType", "string"),
				"ping", Map.of("path", "ping", "returnType", "void"));
		ZkClient zkClient = DubboApiUtils.getZkClient();
		DubboApiUtils.createNode(DubboApiUtils.ZK_ROOT + "/" + SERVICE, false, zkClient, JSON.toJSONString(methods));
		zkClient.close();

		String url = "rest://127.0.0.1:" + port + "/" + SERVICE + "?application=php-calc&group=php&methods=add,greet,ping";
		try (InputStream in = new java.net.URL(phpserver + "/register/" + URLEncoder.encode(url, StandardCharsets.UTF_8)).openStream()) {
			System.out.println("registered " + url + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return server;
	}

	private static Map<String, String> parseArgs(String encoded) {
		Map<String, String> args = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] nameValue = pair.split("=", 2);
				args.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return args;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "http://127.0.0.1:8080/phpserver");
	}
}
