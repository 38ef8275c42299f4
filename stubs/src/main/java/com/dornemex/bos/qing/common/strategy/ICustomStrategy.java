package com.dornemex.bos.qing.common.strategy;

/** Stand-in for the hosting platform: marker of a deployment-pluggable strategy. */
public interface ICustomStrategy {
}
