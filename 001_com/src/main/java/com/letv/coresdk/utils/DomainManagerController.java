/*
 * Keeps one HttpDomainManager per source domain in a static map, reached through the INSTANCE
 * singleton. getOrCreatManager returns the stored manager or builds one from the IP array and
 * stores it. shutdownPool empties the map. All map access goes through methods synchronized on the
 * instance.
 */
package com.letv.coresdk.utils;

import java.util.HashMap;

public class DomainManagerController {
    
    private static final HashMap<String, HttpDomainManager> sDomainManagerPool = new HashMap<>();
    
    static final DomainManagerController INSTANCE = new DomainManagerController();

    public static DomainManagerController getInstance() {
        return INSTANCE;
    }
    
    public synchronized HttpDomainManager getManager(String sourceDomain) {
        return null != sDomainManagerPool ? sDomainManagerPool.get(sourceDomain) : null;
    }

    /**
     * 如果有,直接返回,没有重新创建并保存管理器到集合中,参数无效时返回Null
     * 
     * @param sourceDomain
     * @param domainIps
     * @return
     */
    public synchronized HttpDomainManager getOrCreatManager(final String sourceDomain, String[] domainIps) {
        // A null domain or a null or empty IP array returns null and leaves the pool untouched.
        if (null == sourceDomain || null == domainIps || 0 == domainIps.length) {
            return null;
        }
        
        if (null != sDomainManagerPool) {
            
            // Calling the synchronized getManager while already holding the same lock is allowed,
            // because Java monitors are reentrant.
            HttpDomainManager manager = getManager(sourceDomain);
            // An existing manager is returned as is, so new IPs passed for a known domain are
            // ignored.
            if (null != manager) {
                return manager;
            }
            
            manager = new HttpDomainManager(domainIps);
            sDomainManagerPool.put(sourceDomain, manager);
            
            return manager;
        }
        
        return null;
    }

    /**
     * Not synchronized itself, but the lookup runs under the lock through getManager.
     */
    public boolean isExistDomainManager(String sourceDomain) {
        return null != getManager(sourceDomain);
    }
    

    /** 
     * 清空域名管理器池 <br/>
     */
    public synchronized void shutdownPool() {  
        if (null != sDomainManagerPool) {
            // After clearing, the next getOrCreatManager for a domain builds a fresh manager from
            // the IPs it is given.
            sDomainManagerPool.clear();
        }
    } 
    
}
