package com.veldetia.smpl.support;

import android.content.Context;

import com.veldetia.smpl.pojo.MetaInfo;

/**
 * Builds the meta information sent as the body of purchase and top-up requests.
 */
public final class MetaInfoCollector {

    private static volatile MetaInfoCollector instance;

    public static MetaInfoCollector getInstance(Context context) {
        MetaInfoCollector result = instance;
        if (result == null) {
            synchronized (MetaInfoCollector.class) {
                result = instance;
                if (result == null) instance = result = new MetaInfoCollector();
            }
        }
        return result;
    }

    /** @return a new meta info; the caller adds what it knows (e.g. the poke that led to a purchase) */
    public MetaInfo collectMetaInfo() {
        return new MetaInfo();
    }
}
