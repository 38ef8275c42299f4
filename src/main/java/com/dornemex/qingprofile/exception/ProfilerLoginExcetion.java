/*
 * Login failure exception. Both constructors pass the message, and the cause if given, up to
 * ProfileException and then set the error code to ErrorCode.LOGIN_ERROR.
 */
package com.dornemex.qingprofile.exception;

/**
 * 用户访问的时候，登录异常
 */
public class ProfilerLoginExcetion  extends ProfileException{
 public ProfilerLoginExcetion(String message,Throwable e){
	 super(message,e);
	 errorCode = ErrorCode.LOGIN_ERROR;
 }
 
 public ProfilerLoginExcetion(String message){
	 super(message);
	 errorCode = ErrorCode.LOGIN_ERROR;
 }
}
