/*
 * Ways a request ID can be assigned: globally unique, random, or entered manually.
 */
package com.dornemex.qingprofile.common;

public enum RequestIdRule {

    GLOBAL_UNIQUE,

    RANDOM,

    MANUAL_INPUT,
}
