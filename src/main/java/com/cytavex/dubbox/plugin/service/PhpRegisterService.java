/*
 * JAX-RS contract for a JSON service under the phpserver path. Its GET operations look up registry
 * data by service key: provider and consumer URLs, a raw registry entry, a registry path per
 * category and a method description. RestInvoker takes provider URLs from getServiceUrls and a
 * JSON method description with path and returnType keys from getMethodDesciption.
 */
package com.cytavex.dubbox.plugin.service;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("phpserver")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface PhpRegisterService {
	
	/**
	 * @param  target
	 * @return Boolean: createNode success ? true:false 
	 */
	@GET
	@Path("register/{url}")
	@Deprecated
	boolean registerService(@PathParam("url") String target);
	
	@GET
	@Path("providers/{serviceKey}")
	List<String> getServiceUrls(@PathParam("serviceKey") String serviceKey);
	
	@GET
	@Path("provider/{serviceKey}/{method}")
	String getServiceUrl(@PathParam("serviceKey") String serviceKey, @PathParam("method") String... method);
	
	@GET
	@Path("consumers/{serviceKey}")
	List<String> getConsumerUrls(@PathParam("serviceKey") String serviceKey);
	
	@GET
	@Path("reginfo/{serviceKey}")
	String readRegistryData(@PathParam("serviceKey") String serviceKey);
	
	@GET
	@Path("regpath/{serviceKey}/{category}")
	String getRegistryPath(@PathParam("serviceKey") String serviceKey, @PathParam("category") String category);
	
	@GET
	@Path("reginfo/{serviceKey}/{method}")
	String getMethodDesciption(@PathParam("serviceKey") String serviceKey, @PathParam("method") String method);
	
}
