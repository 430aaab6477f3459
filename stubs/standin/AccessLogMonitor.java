/*
 * Stand-in for the monitor of a customised dubbo, which can't be had here: it exports an
 * AccessLogService (the stand-in interface, no members) in group "monitor" over dubbo's own
 * protocol, to the registry that dubbo.registry.address names, and stays up.
 */
package standin;

import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.accesslog.AccessLogService;

public class AccessLogMonitor {

	public static ServiceConfig<AccessLogService> export() {
		ServiceConfig<AccessLogService> service = new ServiceConfig<AccessLogService>();
		service.setApplication(new ApplicationConfig("access-log-monitor"));
		service.setRegistry(new RegistryConfig(ConfigUtils.getProperty("dubbo.registry.address")));
		service.setProtocol(new ProtocolConfig("dubbo"));
		service.setInterface(AccessLogService.class);
		service.setGroup("monitor");
		service.setRef(new AccessLogService() {
		});
		service.export();
		return service;
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println("exported " + export().getExportedUrls());
		Thread.currentThread().join();
	}
}
