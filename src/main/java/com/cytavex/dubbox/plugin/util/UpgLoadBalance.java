package com.cytavex.dubbox.plugin.util;

/**
 * Returns one candidate per call; RoundRobinSelector hands them out in turn.
 */
public interface UpgLoadBalance<T> {
	
	/**
	 * get a service url
	 */
	T get();
}
