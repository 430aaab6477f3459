/*
 * Calls a SOAP operation through a CXF dynamic client built from the service's WSDL, adding ?wsdl
 * to the address when it is missing. It returns the first element of the reply, or null when the
 * reply is empty or when an exception occurs, which it logs. Each call builds and destroys its own
 * client.
 */
package com.cytavex.dubbox.plugin.util;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class JaxwsClient {
	
	private static Logger logger = LoggerFactory.getLogger(JaxwsClient.class);
	
	public static Object dynamicCall(String address, String operation, Object... args) {
		
        JaxWsDynamicClientFactory dcf = JaxWsDynamicClientFactory.newInstance();
        
        Client client = dcf.createClient(address.endsWith("?wsdl")? address : address + "?wsdl");
        
        try {
        	
            Object[] objects = client.invoke(operation, args);
            
            return (objects == null || objects.length <= 0) ? null : objects[0];
            
        } catch (Exception e) {
            logger.error("jaxws-dynamicCall error: ", e);
            return null;
        } finally {
        	// Destroying the client in finally releases it on the success path and on the error
        	// path.
        	client.destroy();
        	client = null;
        	dcf = null;
        }
    }
    
    public static void main(String[] args) {
    	
    	String address = "http://localhost:5080/ws/hello";
    	// The first command-line argument, when given, is used as the address.
    	address = args.length > 0 ? args[0] : "http://10.10.28.204/uapws/service/nc.itf.xhh.service.IVoucherService?wsdl";
        Object result = dynamicCall(address, "loaderVoucher", 
        		"queryCubasdoc", "01", "示例贸易集团", null, null, null);
        System.out.println(result);
        
    }
	
}
