package com.dornemex.qingprofile.common;

/**
 * How a command's results are kept against earlier results for the same cache key.
 */
public enum CacheStrategy {

    //will replace old data
    REPLACE,

    //will append to old data
    APPEND,

    //no cache
    NOCACHE

}
