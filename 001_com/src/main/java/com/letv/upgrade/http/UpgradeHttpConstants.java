/*
 * Server domains, relative interface paths, the success status code and the timeouts for upgrade
 * requests. Each domain ends with a slash and each path has none at the front, so joining them
 * gives a single slash.
 */
package com.letv.upgrade.http;

public class UpgradeHttpConstants {
    
    /** 请求接口的服务器地址 */
    public static final String LETV_COMMON_DOMAIN = "http://api.tv-service.example/";

    /**  公共更新基础URL */
    public static final String LETV_UPDATE_BASE_URL = "iptv/api/terminal/terminalEnter.json";

    /**  手机更新、安装服务地址 */
    public static final String LETV_MOBILE_UPDATE_DOMAIN = "http://d.tv-service.example/";
    
    /**  手机更新、安装服务URL */
    public static final String LETV_MOBILE_UPDATE_INTERFACE = "mobile/start/bootStrap.json";
    
    /**  手机更新获取正常状态码 */
    public static final int LETV_MOBILE_UPDATE_STATUS_OK = 1;

    /**  HTTP读取的超时时间设置 */
    public static final int READ_TIMEOUT = 10 * 1000;

    /**  HTTP连接的超时时间设置 */
    public static final int CONNECT_TIMEOUT = 10 * 1000;

}
