/*
 * Gives Dubbo's access-log support a remote AccessLogService in group "monitor", found through the
 * registry named by the dubbo.registry.address property. The synchronized getter builds this
 * reference on its first call and caches the proxy in an instance field, so later calls reuse it.
 * If the lookup fails, the getter logs a warning and returns null, and the next call tries the
 * lookup again.
 */
package com.cytavex.dubbox.plugin.factory;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.rpc.accesslog.AccessLogFactory;
import com.alibaba.dubbo.rpc.accesslog.AccessLogService;

public class UpgAccessLogFactory implements AccessLogFactory {
    
	private final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Stays null until a lookup succeeds; the getter never reads its url argument.
     */
    private AccessLogService service;
    
    private static final String APP_NAME = "dubbox-monitor-upg";
    
	public synchronized AccessLogService getAccessLogService(URL url) {
		
		if(service == null) {
			
			ReferenceConfig<AccessLogService> reference = new ReferenceConfig<AccessLogService>();
	    	reference.setApplication(new ApplicationConfig(APP_NAME));
	    	reference.setInterface(AccessLogService.class);
	    	reference.setGroup("monitor");
	    	
	    	String address = ConfigUtils.getProperty("dubbo.registry.address");
	    	
	    	reference.setRegistry(new RegistryConfig(address));
	    	// The exception is caught, so callers get null instead of a failure while no provider
	    	// is reachable.
	    	try { 
	    		service = reference.get();
	    	}catch (Exception e) {
	    		// log error, ignore error
	    		logger.warn("Can't find any providers of [com.alibaba.dubbo.rpc.accesslog.AccessLogService]: ", e);
			}
		}
		
		return service;
	}
	
	
	
	public static void main(String[] args) {
		
		UpgAccessLogFactory factory = new UpgAccessLogFactory();
		// Passing null works only because the getter ignores url.
		System.out.println(factory.getAccessLogService(null));

	}

}
