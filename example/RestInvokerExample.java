/*
 * Example of a Java caller of a PHP REST service: it refers phpserver's PhpRegisterService through
 * the registry, hands it to RestInvoker and prints what doRestful answers.
 * Args: <serviceKey> <method> <GET|POST> [name=value ...]
 */
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.cytavex.dubbox.plugin.service.PhpRegisterService;
import com.cytavex.dubbox.plugin.util.RestInvoker;

import java.util.HashMap;
import java.util.Map;

public class RestInvokerExample {

	public static void main(String[] args) {
		ReferenceConfig<PhpRegisterService> reference = new ReferenceConfig<PhpRegisterService>();
		reference.setApplication(new ApplicationConfig("rest-invoker-example"));
		reference.setInterface(PhpRegisterService.class);
		reference.setProtocol("rest");
		RestInvoker.setPhpRegisterService(reference.get());

		Map<String, Object> argsMap = new HashMap<String, Object>();
		for (int i = 3; i < args.length; i++) {
			String[] nameValue = args[i].split("=", 2);
			argsMap.put(nameValue[0], nameValue[1]);
		}
		int getOrPost = args[2].equalsIgnoreCase("POST") ? RestInvoker.POST : RestInvoker.GET;
		System.out.println(RestInvoker.doRestful(args[0], args[1], argsMap, getOrPost));
		System.exit(0);
	}
}
