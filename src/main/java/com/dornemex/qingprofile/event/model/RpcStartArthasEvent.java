/*
 * Event class with no fields or behavior, so an instance carries no data beyond its type.
 */
package com.dornemex.qingprofile.event.model;

public class RpcStartArthasEvent {
}
