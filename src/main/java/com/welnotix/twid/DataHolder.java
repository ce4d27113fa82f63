/*
 * Holds one shared string in a lazily created process-wide instance; getInstance creates it on
 * first call and returns the same object afterwards, so every caller sees the last setSharedData
 * value.
 */
package com.welnotix.twid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保存一筆共用字串的單例
 */
public class DataHolder {
    public String sharedData;
    public final static Logger logger = LoggerFactory.getLogger(DataHolder.class);

    public static DataHolder instance;

    public static DataHolder getInstance() {

        if (instance == null) {
            instance = new DataHolder();
        }
        return instance;
    }

    public String getSharedData() {
        return sharedData;
    }

    public void setSharedData(String sharedData) {
        this.sharedData = sharedData;
    }
}
