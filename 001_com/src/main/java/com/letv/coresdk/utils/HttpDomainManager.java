package com.letv.coresdk.utils;

import com.letv.coresdk.http.LetvHttpLog;

import java.util.ArrayList;

public class HttpDomainManager {
	
	/** 
	 * 当前域名池的索引 <br/> 
	 */
	private int mCurrentIpPos = 0;
	
	/** 
	 * 原始域名的HOST解析出来的IP地址,在初始化的时候赋值 <br/>
	 */
	private final String[] mDomainIps;
	
	/** 
	 * 最近设定的可用地址<br/>
	 */
	private String mDomainIp;
	
	/** 
	 * 域名池,失败后重试IP地址尽量使用可用地址<br/>
	 */
	private ArrayList<String> mList;
	
	/** 
	 * 初始化domain ips地址池<br/> 
	 *  
	 * @param domainIps 原始域名解析出来的IP地址数组
	 */
	public HttpDomainManager(String[] domainIps) {
		mDomainIps = domainIps;
	}
	
	/**
	 * 置索引为0;
	 */
	public void initCurrentIpPos() {
		// Moves back to the front of the pool without changing the order of the list.
		mCurrentIpPos = 0;
	}
	
	/** 
	 * 设定可用域名(IP地址)的时候，必须初始化域名池中的索引 <br/>
	 *
	 * @param domain 域名(IP地址)
	 */
	public synchronized void setAvailableDomain(String domain) {
		if (null != mDomainIp && mDomainIp.equals(domain)) {
			return;
		}
		// Does nothing until getNextDomain has built the list, so an address set earlier is
		// dropped.
		if (null == mList) {
			return;
		}
		mCurrentIpPos = 0;
		mDomainIp = domain;
		// Removing before inserting at 0 keeps the address in the list only once. If the address
		// was not in the list, the list grows by one.
		mList.remove(domain);
		mList.add(0, domain);
	}
	
	/**
	 *  重试的时候，每失败一次，iPos往后移动下一个索引<br/>
	 *  关键点是判断当前传过来的域名，和域名池中相同，必须更改后才能，往下执行
	 *  
	 * @param domain 域名(IP地址)
	 */
	public void pointNextDomain(String domain) {
		// Moves on only when the failed address is the one at the current index, so repeated or
		// outdated failure reports for the same address advance it only once.
		if (null != mList && mList.size() > mCurrentIpPos && mList.get(mCurrentIpPos).equals(domain)) {
			mCurrentIpPos++;
			LetvHttpLog.d("Http retry pointNextDomain pos = "+ mCurrentIpPos+ " domain = "
				+ (mList.size() > mCurrentIpPos ? mList.get(mCurrentIpPos) : "Over array size"));
		}
	}

	/**
	 * 获取可用域名的时候,需要创建域名池<br/>
	 * 如果域名索引有效,应该直接返回<br/>
	 * 如果域名索引无效,说明全部遍历过,应该返回Null<br/>
	 * 
	 * @return
	 */
	public String getNextDomain() {
		if (null == mDomainIps) {
			return null;
		}
		
		if (null == mList) {
			// The lock is the one setAvailableDomain holds, and mList is checked again inside it, so
			// only one thread builds the list.
			synchronized (this) {
				if (null == mList) {
					mList = new ArrayList<String>();
					for (String domain : mDomainIps) {
						mList.add(domain);
					}
				}
			} 
		}
		// Returns null once the index is past the end, which means every address has been tried.
		if (mList.size() > mCurrentIpPos) {
			return mList.get(mCurrentIpPos);
		} else {
			return null;
		}
	}
	
	public String getFirstAvailableDomain() {
		// Returns null until the list has been built.
		return null != mList && mList.size() > 0 ? mList.get(0) : null;
	}
}
