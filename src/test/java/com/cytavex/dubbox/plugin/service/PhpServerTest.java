/*
 * Runs phpserver's HTTP endpoints end to end against the shared embedded servers. It covers
 * registering provider URLs and listing them, per-method rotation among providers, registry paths,
 * and consumer registration triggered only by a CLIENT_APP attachment. It also reads registry data
 * whole and per method. Answers are compared as raw text or after parsing with fastjson.
 */
package com.cytavex.dubbox.plugin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.fastjson.JSON;
import com.cytavex.dubbox.plugin.TestServers;
import com.cytavex.dubbox.plugin.util.DubboApiUtils;

import java.io.IOException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class PhpServerTest {

	private static String phpserver;

	@BeforeClass
	public static void start() throws Exception {
		// Servers are shared with other test classes in the JVM, so ZooKeeper state may carry over
		// between them.
		phpserver = TestServers.phpserver();
	}

	private static String get(String path, String... attachments) throws IOException {
		return TestServers.get(phpserver + "/" + path, attachments);
	}

	private static List<String> list(String path) throws IOException {
		return JSON.parseArray(get(path), String.class);
	}

	@Test
	public void registeredProvidersAreListedAndHandedOutInTurnByMethod() throws IOException {
		String first = "rest://127.0.0.1:9101/php.Register?group=php&methods=add,ping";
		String second = "rest://127.0.0.1:9102/php.Register?group=php&methods=add";
		// Encoding keeps the whole URL in one path segment; "true" is registerService's boolean
		// answer.
		assertEquals("true", get("register/" + URL.encode(first)));
		assertEquals("true", get("register/" + URL.encode(second)));

		// %2F is the encoded slash of the service key "php/php.Register".
		List<String> providers = list("providers/php%2Fphp.Register");
		assertTrue(providers.contains(first) && providers.contains(second));

		// Both providers offer add, so the picks go one, other, then one again.
		String one = get("provider/php%2Fphp.Register/add");
		String other = get("provider/php%2Fphp.Register/add");
		assertNotEquals(one, other);
		assertEquals(one, get("provider/php%2Fphp.Register/add"));
		// Only the first URL lists ping, so that method has a single candidate.
		assertEquals(first, get("provider/php%2Fphp.Register/ping"));
		// No provider offers "none": the empty list makes the selector throw, and the error status
		// reaches the client as IOException.
		assertThrows(IOException.class, () -> get("provider/php%2Fphp.Register/none"));
	}

	@Test
	public void registryPathsAndOnlyACallWithClientAppRegistersItsCaller() throws IOException {
		String consumers = "consumers/" + PhpRegisterService.class.getName();
		// Only the interface name builds the path; group and version are dropped.
		assertEquals("/dubbo/a.B/providers", get("regpath/a.B/providers"));
		// The calls so far carried no CLIENT_APP, so no consumer with an application is listed.
		assertFalse(get(consumers).contains("application="));
		assertEquals("/dubbo/a.B/consumers", get("regpath/php%2Fa.B:1.0/consumers", "CLIENT_APP=php-app"));
		assertTrue(get(consumers).contains("application=php-app&category=consumers"));
	}

	@Test
	public void registryDataIsReadWholeAndByMethod() throws IOException {
		String data = "{\"add\":{\"path\":\"add/{a}/{b}\",\"returnType\":\"int\"}}";
		// false makes this a persistent node holding the JSON method map.
		DubboApiUtils.createNode(DubboApiUtils.ZK_ROOT + "/php.Info", false, DubboApiUtils.getZkClient(), data);
		assertEquals(data, get("reginfo/php%2Fphp.Info:1.0"));
		// Compared as parsed objects, so key order and formatting do not matter.
		assertEquals(JSON.parseObject(data).get("add"), JSON.parseObject(get("reginfo/php.Info/add")));
	}
}
