/*
 * Static helpers over Dubbo extension loading and a ZooKeeper client for the registry tree under
 * /dubbo. The shared client is created when the class is initialized, from the
 * dubbo.registry.address property, and getJavaProvideres reads provider entries through it, while
 * createNode takes its client as an argument. Service keys of the form group/interface:version are
 * split by getServiceKeyParts and mapped to registry paths by getJavaRegisterPath.
 */
package com.cytavex.dubbox.plugin.util;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.List;

import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.I0Itec.zkclient.upg.ZkClient;

public final class DubboApiUtils {
	
	public static final String ZK_ROOT = "/dubbo";
	/**
	 * Created during class initialization, so the registry address property must be set before
	 * this class is first used.
	 */
	private static ZkClient zkClient = getZkClient();
	
	/**
	 * The adaptive extension chooses the concrete implementation per call from the URL it is
	 * given.
	 */
	public static <T> T getPlugin(Class<T> clazz) {
		return ExtensionLoader
						.getExtensionLoader(clazz)
							.getAdaptiveExtension();
		
	}
	
	public static <T> T selectPlugin(Class<T> clazz, String name) {
		return ExtensionLoader.getExtensionLoader(clazz).getExtension(name);
		
	}
	
	public static ZkClient getZkClient() {
		
		String address = ConfigUtils.getProperty("dubbo.registry.address");
		// backup addresses become part of the comma separated server list
		address = address.replace("zookeeper://", "").replace("?backup=", ",");
		
		return new ZkClient(address);
	}
	
	/**
	 * creates the node together with its missing parent nodes and writes optional data
	 * 
	 * @param path node full path
	 * @param ephemeral ephemeral createPersistent or createEphemeral
	 * @param zkClient zkClient
	 * @param data optional node data, only the first value is written
	 * @return always true
	 */
	public static boolean createNode(String path, boolean ephemeral, ZkClient zkClient, String ... data) {
		
        if (!zkClient.exists(path)) {
        	
            int index = 0;
            
            // Walks each prefix ending before a "/": for /dubbo/svc/providers it creates /dubbo
            // and /dubbo/svc as persistent nodes, then the full path as ephemeral or persistent;
            // nodes that already exist are skipped through the caught exception.
            while(index != -1) {
            	index = path.indexOf("/", index + 1);
            	String node = index == -1? path : path.substring(0, index);
            	try {
	            	if(index == -1) {
	            		 if (ephemeral) {
	                         zkClient.createEphemeral(node);
	                     } else {
	                         zkClient.createPersistent(node, true);
	                     }
	            	} else {
            			zkClient.createPersistent(node, true);
	            	}
            	} catch (ZkNodeExistsException e) {
            		// ignore this error
            	}
            }
            
        }
        
        // Runs even when the node already existed, so any existing data is overwritten.
        if(data.length > 0) {
        	zkClient.writeDataString(path, data[0]);
        }
        
        return true;
        
	}
	
	/**
	 * group/com.alibaba.dubbo.demo.user.UserService:v1.1, <category> -> /dubbo/com.alibaba.dubbo.demo.user.UserService/<category>
	 */
	public static final String getJavaRegisterPath(String serviceKey, String category) {
		
		// With no "/", indexOf gives -1 and start becomes 0; e.g. php/com.x.Api:1.0 with providers
		// gives /dubbo/com.x.Api/providers.
		int start = serviceKey.indexOf("/") + 1; // skip "/"
		int end = serviceKey.contains(":") ? serviceKey.indexOf(":") : serviceKey.length();
		
		return ZK_ROOT + "/" + serviceKey.substring(start, end) + "/" + category;
	}
	
	public static List<String> getJavaProvideres(String serviceKey) {
		
		String serviceName = getServiceKeyParts(serviceKey)[1];
		String providerPath = ZK_ROOT + "/" + serviceName + "/providers";
		
		List<String> serverUrls = new ArrayList<String>();
		
		try {
			
			for (String url : zkClient.getChildren(providerPath)) {
				
				url = URL.decode(url);
				if(url.startsWith("rest://") || url.startsWith("http://")) {
					serverUrls.add(url);
				}
				
			}
			
		} catch (ZkNoNodeException nne) {
			// no provider registered for this service
		}
		
		return serverUrls;
	}
	
	/**
	 * @param  serviceKey
	 * @return [Group,Service,Version]
	 */
	public static String[] getServiceKeyParts(String serviceKey) {
		
		int start = serviceKey.indexOf("/") + 1; // skip "/"
		int end = serviceKey.contains(":") ? serviceKey.indexOf(":") : serviceKey.length();
		
		// E.g. g/com.x.Api:v1 gives [g, com.x.Api, v1], and com.x.Api gives [null, com.x.Api,
		// null].
		String group = start == 0? null : serviceKey.substring(0, start - 1);
		String serviceName = serviceKey.substring(start, end);
		String version = !serviceKey.contains(":")?  null : serviceKey.substring(end + 1);
		return new String[] {group, serviceName, version};
	}

	public static void main(String[] args) {
		
		for (String s : 
			getServiceKeyParts("dubbo/com.alibaba.dubbo.demo.user.UserService:v1.1")) {
			System.out.println(s);
		}
		for (String s : 
			getServiceKeyParts("dubbo/com.alibaba.dubbo.demo.user.UserService")) {
			System.out.println(s);
		}
		for (String s : 
			getServiceKeyParts("com.alibaba.dubbo.demo.user.UserService:v1.1")) {
			System.out.println(s);
		}
		for (String s : 
			getServiceKeyParts("com.alibaba.dubbo.demo.user.UserService")) {
			System.out.println(s);
		}
	}

}
