/*
 * Stand-in: the extension interface of a customised dubbo that no registry serves.
 * Only the member that UpgAccessLogFactory implements.
 */
package com.alibaba.dubbo.rpc.accesslog;

import com.alibaba.dubbo.common.URL;

public interface AccessLogFactory {

	AccessLogService getAccessLogService(URL url);

}
