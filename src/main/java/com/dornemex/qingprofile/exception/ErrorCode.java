package com.dornemex.qingprofile.exception;

/**
 * 错误码定义
 */
public class ErrorCode {
	/**
	 * Profile Server未启动
	 */
	public static final int PROFILE_SERVER_NOT_START = 5001001;
	
	/**
	 * 用户名或密码错误
	 */
	public static final int WRONG_USER_OR_PWD = 5001002;
	
	/**
	 * 尚未登录
	 */
	public static final int NOT_LOGIN = 5001003;
	
	/**
	 * 启动profiler失败
	 */
	public static final int START_PROFILE_ERROR = 5001004;
	
	/**
	 * 关闭profiler失败
	 */
	public static final int SHUTDOWN_PROFILE_ERROR = 5001005;
	
	/**
	 * Profiler已启动
	 */
	public static final int ALREADY_STARTED = 5001006;
	
	/**
	 * 登录错误
	 */
	public static final int LOGIN_ERROR = 5001007;
	
	/**
	 * 重复命令
	 */
	public static final int DUPLICATE_CMD = 5001008;
	
	/**
	 * 命令运行结束
	 */
	public static final int CMD_END_FOR_CURRENTUSER = 5001009;
	
	/**
	 * 命令提交错误
	 */
	public static final int CMD_SUBMIT_ERROR = 5001010;
	
	/**
	 * 命令执行超时错误
	 */
	public static final int CMD_TIMEOUT_ERROR = 5001011;
	
	/**
	 * 连接Profile server错误
	 */
	public static final int CONNECT_TO_SERVER_ERROR = 5001012;
	
	/**
	 * 命令帮助文件读取错误
	 */
	public static final int CMD_HELP_READ_ERROR = 5001013;
	
	/**
	 * 异步命令，结果未找到
	 */
	public static final int ASYNC_PROFILER_RESULT_NOT_FOUND = 5001014;

	/**
	 * Force Logout When Keep Alive Fail, this request is abandoned
	 */
    public static final int LOGOUT_ABANDON = 5001015;

	/**
	 * Logout failed
	 */
    public static final int LOGOUT_ERROR = 5001016;


    /**
     * Codes run in sequence from 5001001; a new code should take the next unused number.
     */
    public static final int DELETE_HEAP_DUMP_FILE_FAILED = 5001017;

}
