/*
 * Extends the library ZkClient with constructors that set up the ZooKeeper connection, plus
 * helpers that read and write a node's data as a String. These helpers pass raw bytes through the
 * protected connection and retry each call until the client is connected.
 */
package org.I0Itec.zkclient.upg;

import java.util.concurrent.Callable;

import org.I0Itec.zkclient.ZkConnection;

public class ZkClient extends org.I0Itec.zkclient.ZkClient {

	public ZkClient(String serverstring) {
		super(serverstring, 180*1000);
	}

	public ZkClient(String zkServers, int connectionTimeout) {
		super(new ZkConnection(zkServers), connectionTimeout);
	}

	public ZkClient(String zkServers, int sessionTimeout, int connectionTimeout) {
		super(new ZkConnection(zkServers, sessionTimeout), connectionTimeout);
	}
	
	public String readDataString(final String path){ 
		byte[]  arr = retryUntilConnected(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				return _connection.readData(path, null, false);
			}
		});
		// Bytes are decoded with the platform default charset; a node holding no data gives null.
		return arr == null ? null : new String(arr);
	}
	
	public void writeDataString(final String path, final String str){
		retryUntilConnected(new Callable<Boolean>(){
			@Override
			public Boolean call() throws Exception {
				// Version -1 overwrites the node whatever its current version; the text is encoded
				// with the platform default charset.
				_connection.writeData(path, str.getBytes(), -1);
				return true;
			}
		});
	}
}
