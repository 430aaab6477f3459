/*
 * Registers a REST server entry in a Dubbo registry on behalf of an application named by an
 * "application|owner" string, then subscribes a matching provider URL to its configurators.
 * setRegistry must be called before registerServer. Addresses come from the current RpcContext's
 * remote address, so that address must be set first. main sets the registry property before it
 * touches RegistryFilter, because that class's static initializer reads the property when it
 * loads.
 */
package com.cytavex.dubbox.plugin.util;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.rpc.RpcContext;
import com.cytavex.dubbox.plugin.filter.RegistryFilter;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistryMain {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final String templateUrl = "${protocol}://${address}/${serviceInterface}?application=${application}&owner=${owner}";
	
	private Registry registry;
	
	public void setRegistry(Registry registry) {
		this.registry = registry;
	}
	
	public void registerClient() {
		
	}
	
	public void subscribeProvider(String appNameOwner, String serviceInterface) {
		
		// Without "|" the index is -1, so owner becomes the whole string: "php-test" gives
		// php-test for both, and "php-test|author" gives php-test and author.
		int index = appNameOwner.indexOf("|");
		String application = index == -1? appNameOwner : appNameOwner.substring(0, index);
		String owner = appNameOwner.substring(index + 1);
		
		String templateUrl = this.templateUrl.replace("${serviceInterface}", serviceInterface);
		String serverUrl = templateUrl
				.replace("${protocol}", "rest")
				.replace("${address}", RpcContext.getContext().getRemoteAddressString())
				.replace("${application}", application)
				.replace("${owner}", owner);
		logger.info("register-server: {}", serverUrl);
		
	}
	
	public void registerServer(String appNameOwner, String serviceInterface) {
		
		if(appNameOwner == null) throw new IllegalArgumentException("registerServer() arg-[appNameOwner] must not be null");
		if(serviceInterface == null) throw new IllegalArgumentException("registerServer() arg-[serviceInterface] must not be null");
		
		int index = appNameOwner.indexOf("|");
		String application = index == -1? appNameOwner : appNameOwner.substring(0, index);
		String owner = appNameOwner.substring(index + 1);
		
		String templateUrl = this.templateUrl.replace("${serviceInterface}", serviceInterface);
		String serverUrl = templateUrl
				.replace("${protocol}", "rest")
				.replace("${address}", RpcContext.getContext().getRemoteAddressString())
				.replace("${application}", application)
				.replace("${owner}", owner);
		logger.info("register-server: {}", serverUrl);
		registry.register(URL.valueOf(serverUrl));

		serverUrl = serverUrl.replace("rest://", "provider://") + "&category=configurators";
		logger.info("subscribe-server: {}", serverUrl);
		
		registry.subscribe(URL.valueOf(serverUrl), new NotifyListener() {
			public void notify(List<URL> urls) {
			}
		});
		
	}
	
	
	
	public static void main(String[] args) throws IOException, InterruptedException {
		
		// registerServer reads this address from the context of the same thread.
		RpcContext.getContext().setRemoteAddress("10.20.171.12", 8080);
		System.setProperty("dubbo.application.name", "dubbo-demo");
		System.setProperty("dubbo.application.owner", "demo-owner");
		System.setProperty("dubbo.registry.address", "zookeeper://127.0.0.1:2181");
		
		String service = "com.cytavex.demoService";
		
		RegistryMain test = new RegistryMain();
		test.setRegistry(RegistryFilter.getRegistry());
		
		test.registerServer("php-test|author", service);
		
		// Keeps the JVM alive so the registration and the subscription stay open.
		while(true) {
			Thread.sleep(1000);
		}
	}

}
