/*
 * Declares the APN categories as ApnTag values and gives static lookups for the current APN tag
 * and a proxy. getCurrentUsedAPNTag reads tags from the preferred-APN content URI through
 * getAllAPNTag.
 */
package com.letv.coresdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import java.net.Proxy;

@SuppressLint("DefaultLocale")
public class ApnChecker {
    private static final String TAG = ApnChecker.class.getSimpleName();

    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    public enum ApnTag {
        CMWAP, 
        CMNET, 
        UNIWAP, 
        UNINET, 
        CTWAP,
        CTNET,
        _3GWAP,
        _3GNET,
        INTERNET,
        UNKNOW;
    }
    
    
    private static ApnTag[] getAllAPNTag(Context context, Uri apnUri) {
        return null;
    }

    public static ApnTag getCurrentUsedAPNTag(Context context) {
        ApnTag[] apnTagArr = getAllAPNTag(context, PREFERRED_APN_URI);
        // Takes the first tag; a null or empty array gives null rather than UNKNOW.
        return null != apnTagArr && apnTagArr.length >= 1 ? apnTagArr[0] : null;
    }

    public static Proxy getProxy(Context context) {
        return null;
    }

}
