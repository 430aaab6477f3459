package com.cytavex.dubbox.plugin.util;

import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSON;
import com.cytavex.dubbox.plugin.service.PhpRegisterService;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public final class RestInvoker {
	
	public static final int GET = 0;
	public static final int POST = 1;
	
	private static final Logger logger = LoggerFactory.getLogger(RestInvoker.class);
	private static final HttpClientInvoker httpClient = HttpClientInvoker.getInstance();
	private static final Map<List<String>, RoundRobinSelector> selectors = new ConcurrentHashMap<List<String>, RoundRobinSelector>();
	
	@Autowired
	private static PhpRegisterService phpRegisterService = null;
	
	public static void setPhpRegisterService(PhpRegisterService registerService) {
		RestInvoker.phpRegisterService = registerService;
	}
	
	
	public static Object doRestful(final String serviceKey, final String method, final Map<String, Object> argsMap, final int getOrPost) {
		
		// A key without '/' gets the phpservice.group property as its group, default php; e.g. a.B
		// becomes php/a.B.
		String group = "";
		if(serviceKey.indexOf("/") == -1) {
			group = ConfigUtils.getProperty("phpservice.group", "php");
		}
		final String target = group.equals("") ? serviceKey : group + "/" + serviceKey;
		
		List<String> providerUrls = new ArrayList<String>();
		
		for (String url : phpRegisterService.getServiceUrls(target)) {
			// Each provider becomes an http base URL with its query and service name removed.
			providerUrls.add(getHttpDubboUrl(url, target));
		}
		
		// Throws RpcException when no provider was found; one selector per provider list, so that
		// calls take the providers in turn.
		final RoundRobinSelector selector = selectors.computeIfAbsent(providerUrls, RoundRobinSelector::new);
		
		// Retries rotate through the providers and only happen when a failure's cause is a
		// SocketException.
		var strategy = new RetryStrategy(selector.size()) {
			
			private Throwable cause;
			private Exception error;
			private Map<String, Object> methodMap = new HashMap<String, Object>();
			private String methodPath;
			
			@Override
			public boolean getCondition() {
				return cause != null && cause instanceof SocketException;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public Object redo() {
				
				cause = null;
				error = null;
				
				// The method description is fetched only once per doRestful call, on the first
				// attempt.
				if(methodMap.size() == 0) {
					String methodDesc = phpRegisterService.getMethodDesciption(target, method);
					methodMap = (Map<String, Object>) JSON.parseObject(methodDesc, Map.class);
					// Placeholders remove their entries from argsMap, so only the remaining arguments
					// are sent with the request; a retry reuses the filled path.
					methodPath = replacePlaceHolder((String) methodMap.get("path"), argsMap);
				}
				
				String restUrl = selector.get() + "/" + methodPath;
				restUrl = restUrl.replaceAll("(?<!:)//", "/");
				
				logger.info("doGet restUrl: {}", restUrl);
				
				try {
					// A void method returns the string "void" instead of the response.
					if(methodMap.get("returnType").equals("void")) {
						httpClient.request(restUrl, argsMap, getOrPost);
						return "void";
					}
					return httpClient.request(restUrl, argsMap, getOrPost);
				} catch (Exception e) {
					// The failure is kept for doRestful to throw; getCondition checks its cause for
					// SocketException.
					error = e;
					cause = e.getCause();
					return null;
				}
				
			}
		};
		
		strategy.execute();
		// The last attempt's failure is thrown, not answered as a null result.
		if(strategy.error != null) throw new RpcException(strategy.error);
		return strategy.getResult();
	}

	/**
	 * replaces {name} placeholders with values taken out of argsMap, e.g. {a} / {b}
	 */
	public static String replacePlaceHolder(String pattern, Map<String, Object> argsMap) {
		int start = -1;
		int end = -1;
		
		do {
			
			// Each pass fills the first {...} pair; e.g. /u/{id}/{n} with id=7, n=x becomes
			// /u/7/x. A missing key becomes the text null.
			start = pattern.indexOf("{");
			end = pattern.indexOf("}");
			if(start == -1 || start >= end) break;
			String placeholder = pattern.substring(start, end + 1);
			
			Object value = argsMap.remove(placeholder.substring(1, placeholder.length() - 1));
			pattern = pattern.replace(placeholder, value == null ? "null" : value.toString());
			
		} while(start >= 0 && end > start);
		
		return pattern;
	}
	
	/**
	 * rest://127.0.0.1/service/path/path/${arg} -> http://127.0.0.1/path/path/${arg}
	 * @param dubboUrl provider url
	 * @param serviceKey service key whose service name is removed from the url
	 * @return http url without query
	 */
	public static String getHttpDubboUrl(String dubboUrl, String serviceKey) {
		
		String serviceName = DubboApiUtils.getServiceKeyParts(serviceKey)[1];
		
		String restUrl = dubboUrl.split("\\?")[0].replace("rest://", "http://");
		// Removes every occurrence of the service name, not only the path segment.
		return restUrl.replace(serviceName, "");
	}
	
}
