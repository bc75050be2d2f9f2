/*
 * Lists ad kinds, each tagged with an int that the constructor never stores.
 */
package com.valtavo.compose.news.bean;

/**
 * 广告类型
 *
 */
public enum AdType {

    /**
     *  开屏广告
     */
    OPEN(0),

    /**
     *  插屏广告
     */
    INTE(1),


    /**
     *  原生广告
     */
    NATIVE(2);

    AdType(int value) {
    }

}
