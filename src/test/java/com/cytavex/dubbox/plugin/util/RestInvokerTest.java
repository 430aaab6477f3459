/*
 * Runs RestInvoker.doRestful end to end. Two PhpCalcService HTTP servers register php.CalcService
 * with the embedded phpserver, and RestInvoker is given phpserver as a dubbo rest reference
 * resolved through the registry. The tests check placeholder filling for GET and POST, and
 * alternation between the two providers. They also check a retry on the other provider once one
 * stops, and an RpcException when no provider exists or a request fails.
 */
package com.cytavex.dubbox.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.rpc.RpcException;
import com.cytavex.dubbox.plugin.TestServers;
import com.cytavex.dubbox.plugin.service.PhpRegisterService;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.PhpCalcService;

public class RestInvokerTest {

	private static HttpServer first;
	private static HttpServer second;

	@BeforeClass
	public static void start() throws Exception {
		String phpserver = TestServers.phpserver();
		// Both register the same service and methods, so each method has two candidates.
		first = PhpCalcService.start(TestServers.freePort(), phpserver);
		second = PhpCalcService.start(TestServers.freePort(), phpserver);

		// as a library caller does: phpserver referred through the registry
		ReferenceConfig<PhpRegisterService> reference = new ReferenceConfig<PhpRegisterService>();
		reference.setApplication(new ApplicationConfig("rest-invoker-test"));
		reference.setInterface(PhpRegisterService.class);
		reference.setProtocol("rest");
		// RestInvoker gets this proxy before any call in this class.
		RestInvoker.setPhpRegisterService(reference.get());
	}

	/**
	 * Pairs the varargs into a map: ("a", "2", "b", "40") gives {a=2, b=40}.
	 */
	private static Object call(String method, int getOrPost, String... nameValues) {
		Map<String, Object> args = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			args.put(nameValues[i], nameValues[i + 1]);
		}
		return RestInvoker.doRestful("php.CalcService", method, args, getOrPost);
	}

	@Test
	public void getAndPostFillPlaceholdersAndSendTheRest() {
		// The path add/{a}/{b} becomes add/2/40, which answers 42.
		assertEquals("42", call("add", RestInvoker.GET, "a", "2", "b", "40"));
		// name fills the path while greeting goes out as a query argument. The cut at 14
		// characters ends before the port, which differs between providers.
		assertEquals("Hi, Bob (port ", ((String) call("greet", RestInvoker.GET, "name", "Bob", "greeting", "Hi")).substring(0, 14));
		// Under POST the leftover greeting travels in the form body.
		assertEquals("Hey, Ann (port ", ((String) call("greet", RestInvoker.POST, "name", "Ann", "greeting", "Hey")).substring(0, 15));
		// ping answers with an empty body and is registered with returnType void; the call returns
		// the text "void".
		assertEquals("void", call("ping", RestInvoker.GET));
	}

	@Test
	public void callsAlternateAndADownProviderIsRetriedOnTheOther() {
		Object one = call("greet", RestInvoker.GET, "name", "Bob");
		// Answers differ by port, so the second call reached the other provider and the third is
		// back on the first.
		assertNotEquals(one, call("greet", RestInvoker.GET, "name", "Bob"));
		assertEquals(one, call("greet", RestInvoker.GET, "name", "Bob"));

		// The stopped server's provider node was written through phpserver's session, so it stays
		// a candidate.
		first.stop(0);
		String up = "Hello, Bob (port " + second.getAddress().getPort() + ")";
		assertEquals(up, call("greet", RestInvoker.GET, "name", "Bob"));
		// one of the two goes to the stopped provider first: its placeholders still fill the retry
		assertEquals("3", call("add", RestInvoker.GET, "a", "1", "b", "2"));
		assertEquals("3", call("add", RestInvoker.GET, "a", "1", "b", "2"));
	}

	@Test
	public void noProviderOrAFailedRequestIsAnRpcException() {
		// php.Missing has no providers.
		assertThrows(RpcException.class, () -> RestInvoker.doRestful("php.Missing", "add", new HashMap<String, Object>(), RestInvoker.GET));
		// a space is no valid path character
		assertThrows(RpcException.class, () -> call("greet", RestInvoker.GET, "name", "Bob Smith"));
	}
}
