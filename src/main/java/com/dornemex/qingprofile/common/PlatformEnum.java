/*
 * Operating system families the profiler distinguishes, plus UNKNOWN.
 */
package com.dornemex.qingprofile.common;

public enum PlatformEnum {

    WINDOWS,
    LINUX,
    MACOSX,
    UNKNOWN;
}
