/*
 * Hands out entries of a copied candidate list in turn, going back to the first after the last. An
 * empty list throws RpcException in the constructor.
 */
package com.cytavex.dubbox.plugin.util;

import com.alibaba.dubbo.rpc.RpcException;

import java.util.ArrayList;
import java.util.List;

public class RoundRobinSelector implements UpgLoadBalance<String> {
	
	private List<String> candidates;
	private final int size;
	private Integer index = 0;
	
	public RoundRobinSelector(List<String> candidates) {
		this.candidates = new ArrayList<String>(candidates);
		this.size = candidates.size();
		if(size == 0) {
			throw new RpcException("Can't find method");
		}
	}
	
	public String get() {
		synchronized(index) {
			// With three candidates, successive calls return entries 0, 1, 2 and then 0 again.
			if(index == size) {
				index = 0;
			}
			return candidates.get(index++);
		}
	}
	
	public int size() {
		return this.size;
	}
	
}
