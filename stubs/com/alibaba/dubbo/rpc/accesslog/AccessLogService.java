/*
 * Stand-in: the access-log service interface of a customised dubbo that no registry serves.
 * Nothing calls a member of it, so it has none.
 */
package com.alibaba.dubbo.rpc.accesslog;

public interface AccessLogService {

}
