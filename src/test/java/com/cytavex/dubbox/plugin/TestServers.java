/*
 * Starts the servers the tests share, once per JVM. startZooKeeper runs an in-process ZooKeeper on
 * a system-chosen loopback port and publishes it as dubbo.registry.address, which later registry
 * code reads. phpserver first ensures ZooKeeper, then picks a port for the rest protocol, starts
 * the Spring container and returns its base URL. The static state and synchronized methods let
 * several test classes call them and reuse the same servers.
 */
package com.cytavex.dubbox.plugin;

import com.alibaba.dubbo.container.spring.SpringContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Starts, once for all tests, an in-process ZooKeeper and phpserver from the container's own Spring config.
 */
public final class TestServers {

	/**
	 * 0 means the container has not been started; after that it holds the port the container was
	 * given.
	 */
	private static int phpserverPort;

	/** Call before DubboApiUtils or RegistryFilter loads: they connect when their class loads. */
	public static synchronized void startZooKeeper() throws Exception {
		// An address already set, by an earlier call or on the command line, skips the embedded
		// server.
		if (System.getProperty("dubbo.registry.address") == null) {
			File dir = Files.createTempDirectory("zk").toFile();
			// Port 0 lets the system choose; 100 caps client connections.
			ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
			// One directory serves for both snapshots and logs; 2000 ms tick time.
			factory.startup(new ZooKeeperServer(dir, dir, 2000));
			System.setProperty("dubbo.registry.address", "zookeeper://127.0.0.1:" + factory.getLocalPort());
		}
	}

	public static synchronized String phpserver() throws Exception {
		startZooKeeper();
		if (phpserverPort == 0) {
			phpserverPort = freePort();
			// Set before start so the container's rest protocol binds the same port the returned
			// URL names.
			System.setProperty("dubbo.protocol.rest.port", String.valueOf(phpserverPort));
			new SpringContainer().start();
		}
		return "http://127.0.0.1:" + phpserverPort + "/phpserver";
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			// Closing the socket frees the port again for the caller.
			return socket.getLocalPort();
		}
	}

	/** GET with optional Dubbo-Attachments header; an HTTP error status throws IOException. */
	public static String get(String url, String... attachments) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		for (String attachment : attachments) {
			// setRequestProperty replaces the header, so with several attachments only the last
			// one is sent.
			connection.setRequestProperty("Dubbo-Attachments", attachment);
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
