package com.cyrero.wiseface;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the stand-in servers that the app talks to, on 127.0.0.1, as child processes that end
 * with the JVM: the app server of stubs/server (at the port wise_server_base names, which is also
 * the http.proxyPort the build sets) and memcached (at server_port). A server that already
 * answers on its port is used as it is.
 */
public final class TestServers {
	public static final int APP_SERVER_PORT = 18089;
	public static final int MEMCACHED_PORT = 21211;
	public static final String BASE = "http://127.0.0.1:" + APP_SERVER_PORT + "/wise/";

	private TestServers() {
	}

	public static void startAppServer() {
		start(APP_SERVER_PORT, "java", "-cp", System.getProperty("wiseface.classes", "target/classes"),
				"server.StubServer", "--port", String.valueOf(APP_SERVER_PORT));
	}

	/** A second app server in captive-portal mode, whose pages hold a Wi-Fi sign-in gateway's tag. */
	public static void startGatewayServer(int port) {
		start(port, "java", "-cp", System.getProperty("wiseface.classes", "target/classes"),
				"server.StubServer", "--port", String.valueOf(port), "--gateway");
	}

	public static void startMemcached() {
		start(MEMCACHED_PORT, "memcached", "-u", "nobody", "-l", "127.0.0.1", "-p", String.valueOf(MEMCACHED_PORT), "-U", "0");
	}

	public static boolean answers(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Where a server started here writes its output. */
	public static File log(int port) {
		return new File(System.getProperty("java.io.tmpdir"), "wiseface-" + port + ".log");
	}

	private static synchronized void start(int port, String... command) {
		if (answers(port)) {
			return;
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList(command));
		if ("java".equals(cmd.get(0))) {
			cmd.set(0, System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		}
		try {
			final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log(port)).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; i < 200 && !answers(port); i++) {
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot start " + cmd, e);
		}
		if (!answers(port)) {
			throw new IllegalStateException("no answer on port " + port + " from " + cmd);
		}
	}
}
