/*
 * Request parameters held as a map from string keys to object values, which subclasses fill.
 */
package com.letv.coresdk.http.impl;

import java.util.HashMap;

public abstract class LetvBaseParameter extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
