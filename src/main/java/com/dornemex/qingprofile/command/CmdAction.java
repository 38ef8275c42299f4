package com.dornemex.qingprofile.command;

/**
 * Desc :profier动作 start or stop
 *
 */
public enum  CmdAction {
    /**
     * Lowercase constant names are the action values compared against requests.
     */
    start,stop;

}
