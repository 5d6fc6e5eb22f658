package com.letv.component.feedback.parser;

import android.content.Context;
import android.os.Bundle;

import java.net.URLEncoder;

public class LetvHttpParameter extends LetvHttpBaseParameter {

    public Context context;
    public Bundle params;

    /**
     * 构造函数
     *
     * @param domain  主域名
     * @param baseUrl base地址
     * @param params  参数
     * @param type    代表此http请求是post还是get，取值为 Type.POST 或 Type.GET
     */
    public LetvHttpParameter(String domain, String baseUrl, Bundle params, int type) {
        super(domain, baseUrl, type);
        this.params = params;
    }

    /**
     * 构造函数
     *
     * @param domain  主域名
     * @param baseUrl base地址
     * @param params  参数
     * @param type    代表此http请求是post还是get，取值为 Type.POST 或 Type.GET
     */
    public LetvHttpParameter(Context context, String domain, String baseUrl, Bundle params, int type) {
        super(domain, baseUrl, type);
        this.params = params;
        this.context = context;
    }

    @Override
    public StringBuilder encodeUrl() {
        StringBuilder sb = new StringBuilder();

        // With no parameters the result is empty, with no leading question mark.
        if (params == null) {
            return sb;
        }

        boolean first = true;
        for (String key : params.keySet()) {
            // For a GET request the question mark goes before the first parameter only; other
            // types get no prefix.
            if (first) {
                // 第一个参数为get，则以 ?开头
                if (type == Type.GET) {
                    sb.append("?");
                }
                first = false;
            } else {
                sb.append("&");
            }
            // Pairs are joined as key=value, e.g. a=1 and b=x y give "?a=1&b=x+y" for GET.
            String value = params.getString(key);
            // 参数值为空时只拼接键
            if (value != null) {
                // The value is encoded with the platform default charset; the key is appended
                // unencoded.
                sb.append(key + "=" + URLEncoder.encode(value));
            } else {
                // A missing value, or one that is not a string, still emits the key followed by a
                // bare equals sign.
                sb.append(key + "=");
            }
        }
        return sb;
    }

}
