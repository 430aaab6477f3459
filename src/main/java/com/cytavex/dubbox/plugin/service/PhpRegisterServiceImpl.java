/*
 * Keeps phpserver's registry in ZooKeeper. registerService adds a provider URL as an ephemeral
 * node. getServiceUrls lists the Java providers, and getServiceUrl narrows them to those offering
 * one method and hands them out in rotation. Consumer URLs, registry paths and a service's JSON
 * method map are read from the same tree. The ZooKeeper client and the map of rotation selectors
 * are shared by all calls to one instance.
 */
package com.cytavex.dubbox.plugin.service;

import com.alibaba.dubbo.common.URL;
import com.alibaba.fastjson.JSON;
import com.cytavex.dubbox.plugin.util.DubboApiUtils;
import com.cytavex.dubbox.plugin.util.RoundRobinSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.I0Itec.zkclient.upg.ZkClient;
import org.I0Itec.zkclient.exception.ZkNoNodeException;

/**
 * phpserver: PHP services register here and find the Java providers in ZooKeeper.
 */
public class PhpRegisterServiceImpl implements PhpRegisterService {
	
	/**
	 * Provider nodes written through this client are ephemeral, so they last only as long as its
	 * session.
	 */
	private final ZkClient zkClient = DubboApiUtils.getZkClient();
	
	/**
	 * One selector per list of candidate URLs, so that calls take them in turn.
	 */
	private final Map<List<String>, RoundRobinSelector> selectors = new ConcurrentHashMap<List<String>, RoundRobinSelector>();
	
	public boolean registerService(String target) {
		String path = DubboApiUtils.getJavaRegisterPath(URL.valueOf(target).getServiceKey(), "providers");
		// The whole URL is encoded so its slashes form one node name rather than deeper levels;
		// true makes the node ephemeral.
		return DubboApiUtils.createNode(path + "/" + URL.encode(target), true, zkClient);
	}
	
	public List<String> getServiceUrls(String serviceKey) {
		return DubboApiUtils.getJavaProvideres(serviceKey);
	}
	
	public String getServiceUrl(String serviceKey, String... method) {
		List<String> candidates = new ArrayList<String>();
		for (String url : getServiceUrls(serviceKey)) {
			// Only method[0] is looked at. The comma-separated methods parameter is split into
			// names, so "add,ping" matches "add" or "ping". A URL without methods never matches.
			if(Arrays.asList(URL.valueOf(url).getParameter("methods", new String[0])).contains(method[0])) {
				candidates.add(url);
			}
		}
		// the selector refuses an empty list with its RpcException
		return selectors.computeIfAbsent(candidates, RoundRobinSelector::new).get();
	}
	
	public List<String> getConsumerUrls(String serviceKey) {
		List<String> consumers = new ArrayList<String>();
		try {
			// Children are encoded URLs, as registerService writes them, and are decoded back
			// here.
			for (String url : zkClient.getChildren(getRegistryPath(serviceKey, "consumers"))) {
				consumers.add(URL.decode(url));
			}
		} catch (ZkNoNodeException nne) {
			// no consumer registered for this service
		}
		return consumers;
	}
	
	public String readRegistryData(String serviceKey) {
		// Group and version are dropped: "php/php.Info:1.0" reads the data of ZK_ROOT +
		// "/php.Info".
		return zkClient.readDataString(DubboApiUtils.ZK_ROOT + "/" + DubboApiUtils.getServiceKeyParts(serviceKey)[1]);
	}
	
	public String getRegistryPath(String serviceKey, String category) {
		return DubboApiUtils.getJavaRegisterPath(serviceKey, category);
	}
	
	public String getMethodDesciption(String serviceKey, String method) {
		// Parses the stored JSON object and serialises only the value under the method's name.
		return JSON.toJSONString(JSON.parseObject(readRegistryData(serviceKey)).get(method));
	}
	
}
