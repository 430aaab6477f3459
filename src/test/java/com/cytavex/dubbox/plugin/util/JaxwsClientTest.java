/*
 * Publishes the VoucherSoapService endpoint on a free local port for the class and stops it
 * afterwards. It checks that JaxwsClient.dynamicCall returns the named operation's answer, and
 * null for an operation the service lacks.
 */
package com.cytavex.dubbox.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cytavex.dubbox.plugin.TestServers;

import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.VoucherSoapService;

public class JaxwsClientTest {

	private static Endpoint endpoint;
	private static String address;

	@BeforeClass
	public static void publish() throws Exception {
		address = "http://localhost:" + TestServers.freePort() + "/ws/hello";
		endpoint = VoucherSoapService.publish(address);
	}

	@AfterClass
	public static void stop() {
		endpoint.stop();
	}

	@Test
	public void dynamicCallAnswersByOperationNameAndNullOnError() {
		// The arguments reach the operation in order, and nulls print as "null".
		assertEquals("query(01, name, null, null, null)",
				JaxwsClient.dynamicCall(address, "loaderVoucher", "query", "01", "name", null, null, null));
		assertNull(JaxwsClient.dynamicCall(address, "noSuchOperation", "x"));
	}
}
