/*
 * Holds a request's domain, base path and method type (Type.POST or Type.GET), and leaves building
 * the URL and the parameter text to subclasses. The domain field is public and can be reassigned,
 * but sourceDomain keeps the value given to the constructor. isChangeDomainRequest is a plain flag
 * that callers set and read.
 */
package com.letv.coresdk.http.impl;

public abstract class LetvHttpBaseUrlBuilder {

    public String domain;
    public String baseUrl;
    public final int type;

    /**
     * 是否属于切换到域名请求
     */
    private boolean isChangeDomainRequest = false;

    /**
     * Copied from the constructor's domain argument and never reassigned, so it still holds the
     * first domain after domain is changed.
     */
    private final String sourceDomain;

	public LetvHttpBaseUrlBuilder(String domain, String baseUrl, int type) {
		this.domain = domain;
        this.baseUrl = baseUrl;
        this.type = type;

        this.sourceDomain = domain;
	}

    public String getSourceDomain() {
        return this.sourceDomain;
    }

	public boolean isChangeDomainRequest() {
		return isChangeDomainRequest;
	}

	public void setChangeDomainRequest(boolean isChangeDomainRequest) {
		this.isChangeDomainRequest = isChangeDomainRequest;
	}

    public interface Type {
		int POST = 0x2001;
		int GET = 0x2002;
	}

	public abstract String buildUrl();
    public abstract StringBuilder buildParameter();

}
