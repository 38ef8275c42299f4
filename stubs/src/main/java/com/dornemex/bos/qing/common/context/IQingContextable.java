package com.dornemex.bos.qing.common.context;

/** Stand-in for the hosting platform: a service the platform hands the request's context to. */
public interface IQingContextable {
    void setQingContext(QingContext qingContext);
}
