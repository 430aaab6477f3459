/*
 * Provider-side Dubbo filter that records callers in the registry before it passes each call on. A
 * static initializer opens one Registry from the dubbo.registry.address property through Dubbo's
 * adaptive RegistryFactory; all instances share it, and getRegistry exposes it. When a call's
 * context carries a CLIENT_APP attachment, the filter builds a consumer URL from the caller's
 * remote address and the invoked interface, group and version. It registers that URL under
 * category consumers and subscribes it to providers, configurators and routers with the shared
 * no-op listener.
 */
package com.cytavex.dubbox.plugin.filter;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.RegistryFactory;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.cytavex.dubbox.plugin.util.DubboApiUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link RegistryFilter} 服务发布/注册
 */
@Activate(group = "provider", value = "registry")
public class RegistryFilter implements Filter {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Set once when the class loads, so the registry address property must already be set by then;
	 * RegistryMain reads it through getRegistry.
	 */
	private static Registry registry;
	// One listener for every subscription, so that a caller's repeated calls subscribe it only once.
	private static final NotifyListener listener = new NotifyListener() {
		public void notify(List<URL> urls) {
		}
	};
	
	static {
		RegistryFactory registryFactory = DubboApiUtils.getPlugin(RegistryFactory.class);
		String address = ConfigUtils.getProperty("dubbo.registry.address");
		registry = registryFactory.getRegistry(URL.valueOf(address));
	}
	
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		
		// Only calls that carry a CLIENT_APP attachment register their caller.
		String clientApp = RpcContext.getContext().getAttachment("CLIENT_APP");
		
		// register client
		if(clientApp != null) {
			registerClient();
		}
		
		return invoker.invoke(invocation);
	}

	private void registerClient() {
		
		// invoke has already checked that this attachment is non-null.
		String clientApp = RpcContext.getContext().getAttachment("CLIENT_APP");
		
		String clientUrl  = getServiceUrl("consumer", true).replace("${application}", clientApp);
		
		logger.info("register-client: {}&category=consumers", clientUrl);
		registry.register(URL.valueOf(clientUrl + "&category=consumers"));
		
		
		logger.info("subscribe-client: {}&category=providers,configurators,routers", clientUrl);
		registry.subscribe(URL.valueOf(clientUrl + "&category=providers,configurators,routers"), listener);
		
	}

	private String getServiceUrl(String protocol, boolean remote) {
		URL url = RpcContext.getContext().getUrl();
		String remoteAddr = RpcContext.getContext().getRemoteAddressString();
		StringBuilder clientUrl = new StringBuilder(protocol + "://");
		// This filter only passes true, so the caller's address is used rather than the invoker
		// URL's own address.
		clientUrl.append(remote ? remoteAddr : url.getAddress());
		clientUrl.append("/").append(url.getServiceInterface()).append("?application=${application}");
		String group = url.getParameter("group");
		// Group and version are appended only when the invoked URL carries them, so consumer
		// entries match that service's key.
		if (group != null) {
			clientUrl.append("&group=").append(group);
		}
		String version = url.getParameter("version");
		if (version != null) {
			clientUrl.append("&version=").append(version);
		}
		return clientUrl.toString();
	}
	
	public static Registry getRegistry() {
		return registry;
	}
	
}
