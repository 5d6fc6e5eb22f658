/*
 * Works out which mobile APN the device prefers and, for WAP-style APNs, builds the HTTP proxy to
 * go through. getProxy calls getCurrentUsedAPNTag, which uses getAllAPNTag to query the telephony
 * preferred-APN content URI and takes the first row's tag. On Wi-Fi the tag is INTERNET and no
 * query is made. INTERNET and every other non-WAP tag produce no proxy. Any failure along the way
 * also ends as null, so a null proxy covers both "no proxy needed" and "could not tell".
 */
package com.letv.component.feedback.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class ApnChecker {
    private static final String TAG = ApnChecker.class.getSimpleName();
    /**
     * Content URI for the telephony provider's preferred APN row.
     */
    private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * UNKNOW is the tag for a row that matches none of the known strings.
     */
    public enum ApnTag {
        CMWAP, CMNET, UNIWAP, UNINET, CTWAP, CTNET, _3GWAP, _3GNET, INTERNET, UNKNOW;
    }

    private static ApnTag[] getAllAPNTag(Context context, Uri uri) {
        ApnTag[] result = null;
        Cursor mCursor = null;
        String name = null;
        String apn = null;
        String proxy = null;
        String port = null;
        try {
            // Wi-Fi returns before any cursor is opened; the finally block still runs but finds
            // mCursor null.
            if (NetWorkTypeUtils.isWifi(context)) {
                return new ApnTag[] {ApnTag.INTERNET};
            }
            ContentResolver cr = context.getContentResolver();
            // The columns are read back by index 0 to 3 in this order: name, apn, proxy, port.
            mCursor = cr.query(uri, new String[] {"name", "apn", "proxy", "port"},null, null, null);
            // A null cursor throws here and is caught, so the method returns null; zero rows also
            // leave result null.
            int count = mCursor.getCount();
            if (count > 0) {
                int i = 0;
                result = new ApnTag[count];
                while (mCursor.moveToNext()) {
                    name = StringUtils.maskNull(mCursor.getString(0));
                    apn = StringUtils.maskNull(mCursor.getString(1));
                    proxy = StringUtils.maskNull(mCursor.getString(2));
                    port = StringUtils.maskNull(mCursor.getString(3));
                    // The checks run in a fixed order and match upper-cased substrings of either
                    // the APN or the name; the first hit wins, so a name containing both CMWAP and
                    // CMNET is tagged from the CMWAP branch.
                    if (apn.toUpperCase().contains("CMWAP")
                            || name.toUpperCase().contains("CMWAP")) {
                        // A WAP entry with an empty proxy or port is tagged as its NET
                        // counterpart; for example, apn "cmwap" with no proxy gives CMNET.
                        result[i] = StringUtils.isEmpty(proxy) || StringUtils.isEmpty(port) ? ApnTag.CMNET : ApnTag.CMWAP;
                    } else if (apn.toUpperCase().contains("CMNET")
                            || name.toUpperCase().contains("CMNET")) {
                        result[i] = ApnTag.CMNET;
                    } else if (apn.toUpperCase().contains("UNIWAP")
                            || name.toUpperCase().contains("UNIWAP")) {
                        result[i] = StringUtils.isEmpty(proxy) || StringUtils.isEmpty(port) ? ApnTag.CMNET : ApnTag.CMWAP;
                    } else if (apn.toUpperCase().contains("UNINET")
                            || name.toUpperCase().contains("UNINET")) {
                        result[i] = ApnTag.UNINET;
                    } else if (apn.toUpperCase().contains("CTWAP")
                            || name.toUpperCase().contains("CTWAP")) {
                        result[i] = StringUtils.isEmpty(proxy) || StringUtils.isEmpty(port) ? ApnTag.CTNET : ApnTag.CTWAP;
                    } else if (apn.toUpperCase().contains("CTNET")
                            || name.toUpperCase().contains("CTNET")) {
                        result[i] = ApnTag.CTNET;
                    } else if (apn.toUpperCase().contains("3GWAP")
                            || name.toUpperCase().contains("3GWAP")) {
                        result[i] = StringUtils.isEmpty(proxy) || StringUtils.isEmpty(port) ? ApnTag._3GNET : ApnTag._3GWAP;
                    } else if (apn.toUpperCase().contains("3GNET")
                            || name.toUpperCase().contains("3GNET")) {
                        result[i] = ApnTag._3GNET;
                    } else if (apn.toUpperCase().contains("INTERNET")
                            || name.toUpperCase().contains("INTERNET")) {
                        result[i] = ApnTag.INTERNET;
                    } else if (name.toUpperCase().contains("T-MOBILE US") || apn.toUpperCase().contains("EPC.TMOBILE.COM")) {
                        result[i] = ApnTag.INTERNET;
                    } else {
                        result[i] = ApnTag.UNKNOW;
                    }
                    // i moves forward in step with the cursor rows, so result gets one tag per
                    // row.
                    i++;
                }
            }
        } catch (Exception e) {
            // Any exception discards the partly filled array and yields null.
            return null;
        } finally {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
        }
        return result;
    }

    private static ApnTag getCurrentUsedAPNTag(Context context) {
        // Only the first row's tag counts; a null or empty array gives null, which getProxy turns
        // into no proxy.
        ApnTag[] arrTypes = getAllAPNTag(context, PREFERRED_APN_URI);
        if (arrTypes != null && arrTypes.length >= 1) {
            return arrTypes[0];
        }
        return null;
    }

    public static Proxy getProxy(Context context) {
        try {
            ApnTag apnTag = getCurrentUsedAPNTag(context);
            // CTWAP uses the CT_WAP_PROXY host, while CMWAP, UNIWAP and _3GWAP share CM_WAP_PROXY;
            // all of them use WAP_PROXY_PORT.
            if (ApnTag.CTWAP.equals(apnTag))
                return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        LetvHttpConstant.CT_WAP_PROXY, LetvHttpConstant.WAP_PROXY_PORT));
            else if (ApnTag.CMWAP.equals(apnTag)
                    || ApnTag.UNIWAP.equals(apnTag) || ApnTag._3GWAP.equals(apnTag))
                return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        LetvHttpConstant.CM_WAP_PROXY, LetvHttpConstant.WAP_PROXY_PORT));
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
