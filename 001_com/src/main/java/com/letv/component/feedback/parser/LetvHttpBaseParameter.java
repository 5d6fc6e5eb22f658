/*
 * Base description of an HTTP request that holds its domain, base URL, POST or GET type and full
 * URL, with subclasses building the encoded parameters.
 */
package com.letv.component.feedback.parser;

public abstract class LetvHttpBaseParameter {

    public String domain;
    public String baseUrl;
    public int type;// Type.POST 或 Type.GET
    public String url;

    public LetvHttpBaseParameter(String domain, String baseUrl, int type) {
        this.domain = domain;
        this.baseUrl = baseUrl;
        this.type = type;
    }

    public interface Type {
        int POST = 0x2001;
        int GET = 0x2002;
    }

    /**
     * Returns null by default, meaning no body unless a subclass overrides it.
     */
    public byte[] getHttpBodyBytes() {
        return null;
    }

    public abstract StringBuilder encodeUrl();
}
