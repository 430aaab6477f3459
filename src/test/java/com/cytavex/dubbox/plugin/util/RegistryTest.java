/*
 * Tests the registry helpers against the embedded ZooKeeper. These are RegistryMain's server
 * registration, RegistryFilter's one-time subscription of callers, and UpgAccessLogFactory's
 * lookup of an exported access-log service. They also cover DubboApiUtils' node creation, provider
 * listing and service-key parsing. ZooKeeper is started in @BeforeClass because DubboApiUtils and
 * RegistryFilter connect when their classes load.
 */
package com.cytavex.dubbox.plugin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.support.AbstractRegistry;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.cytavex.dubbox.plugin.TestServers;
import com.cytavex.dubbox.plugin.factory.UpgAccessLogFactory;
import com.cytavex.dubbox.plugin.filter.RegistryFilter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.I0Itec.zkclient.upg.ZkClient;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AccessLogMonitor;

public class RegistryTest {

	private static ZkClient zkClient;

	@BeforeClass
	public static void start() throws Exception {
		TestServers.startZooKeeper();
		// This client stays open while the createNode test closes its own session, so it can see
		// that session's ephemeral nodes vanish.
		zkClient = DubboApiUtils.getZkClient();
	}

	@Test
	public void registryMainRegistersTheServerAndSubscribesItForItsConfigurators() {
		RegistryMain main = new RegistryMain();
		main.setRegistry(RegistryFilter.getRegistry());
		// The caller's address from the RPC context becomes the host and port of the registered
		// provider URL.
		RpcContext.getContext().setRemoteAddress("127.0.0.1", 9300);
		// "php-test|author" becomes application=php-test and owner=author in the URL, as the
		// expected value below shows.
		main.registerServer("php-test|author", "com.cytavex.RegistryMainService");
		// The configurators node exists because registration also subscribes the server.
		assertTrue(zkClient.exists("/dubbo/com.cytavex.RegistryMainService/configurators"));
		assertEquals(Arrays.asList("rest://127.0.0.1:9300/com.cytavex.RegistryMainService?application=php-test&owner=author"),
				DubboApiUtils.getJavaProvideres("com.cytavex.RegistryMainService"));
		// A null application string is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> main.registerServer(null, "a.B"));
	}

	@Test
	public void aCallerIsSubscribedOnceWhateverItsNumberOfCalls() {
		RpcContext context = RpcContext.getContext();
		context.setUrl(URL.valueOf("rest://127.0.0.1:9301/a.Filtered"));
		context.setRemoteAddress("127.0.0.1", 9302);
		context.setAttachment("CLIENT_APP", "php-twice");
		// An Invoker proxy that answers null to every method, so the filter has something to
		// delegate to without a real service.
		Invoker<?> invoker = (Invoker<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Invoker.class}, (proxy, method, args) -> null);
		// Two separate filter instances: one subscription must result even though neither instance
		// saw the other's call.
		new RegistryFilter().invoke(invoker, new RpcInvocation());
		new RegistryFilter().invoke(invoker, new RpcInvocation());
		// the attachment would travel with this thread's later dubbo calls
		RpcContext.removeContext();
		// Consumer URL built from the remote address, the service path, the CLIENT_APP value and
		// the three subscribed categories.
		URL client = URL.valueOf("consumer://127.0.0.1:9302/a.Filtered?application=php-twice&category=providers,configurators,routers");
		// Size 1 means the second call added no second listener.
		assertEquals(1, ((AbstractRegistry) RegistryFilter.getRegistry()).getSubscribed().get(client).size());
	}

	@Test
	public void accessLogServiceIsNullUntilTheMonitorExportsOne() throws Exception {
		UpgAccessLogFactory factory = new UpgAccessLogFactory();
		// Nothing is exported yet, so the lookup gives null.
		assertNull(factory.getAccessLogService(null));
		// A free port keeps the monitor's dubbo protocol from clashing with anything already
		// bound.
		System.setProperty("dubbo.protocol.port", String.valueOf(TestServers.freePort()));
		AccessLogMonitor.export();
		assertNotNull(factory.getAccessLogService(null));
	}

	@Test
	public void createNodeMakesParentsPersistentTheNodeEphemeralAndWritesData() {
		ZkClient session = DubboApiUtils.getZkClient();
		// true makes /create/a/b ephemeral, while /create and /create/a are created persistent.
		assertTrue(DubboApiUtils.createNode("/create/a/b", true, session, "first"));
		assertEquals("first", zkClient.readDataString("/create/a/b"));
		// Creating an existing node again overwrites its data instead of failing.
		DubboApiUtils.createNode("/create/a/b", true, session, "second");
		assertEquals("second", zkClient.readDataString("/create/a/b"));
		// Closing the session removes only its ephemeral leaf; the parents stay.
		session.close();
		assertFalse(zkClient.exists("/create/a/b"));
		assertTrue(zkClient.exists("/create/a"));
	}

	@Test
	public void javaProvidersAreTheDecodedRestAndHttpUrls() {
		String path = DubboApiUtils.getJavaRegisterPath("a.Provided", "providers");
		// Three schemes are written, and only the dubbo URL is expected to be left out.
		for (String url : Arrays.asList("rest://127.0.0.1:1/a.Provided?x=1", "http://127.0.0.1:2/a.Provided", "dubbo://127.0.0.1:3/a.Provided")) {
			DubboApiUtils.createNode(path + "/" + URL.encode(url), true, zkClient);
		}
		// Sorted because ZooKeeper's child order is not fixed; the URLs come back decoded. Group
		// and version in the key are ignored.
		assertEquals(Arrays.asList("http://127.0.0.1:2/a.Provided", "rest://127.0.0.1:1/a.Provided?x=1"),
				DubboApiUtils.getJavaProvideres("php/a.Provided:1").stream().sorted().toList());
		// A service with no providers node gives an empty list rather than an exception.
		assertEquals(Collections.emptyList(), DubboApiUtils.getJavaProvideres("a.Unknown"));
	}

	@Test
	public void serviceKeysSplitIntoGroupServiceAndVersion() {
		assertArrayEquals(new String[] {"g", "a.B", "1.0"}, DubboApiUtils.getServiceKeyParts("g/a.B:1.0"));
		// A key without group or version leaves those parts null.
		assertArrayEquals(new String[] {null, "a.B", null}, DubboApiUtils.getServiceKeyParts("a.B"));
		assertEquals("/dubbo/a.B/providers", DubboApiUtils.getJavaRegisterPath("g/a.B:1.0", "providers"));
		assertEquals("/dubbo/a.B/consumers", DubboApiUtils.getJavaRegisterPath("a.B", "consumers"));
	}
}
