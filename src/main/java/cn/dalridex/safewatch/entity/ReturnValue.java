/*
 * Plain holder with public fields; callers read and write result and isSuccess directly, with no
 * checks.
 */
package cn.dalridex.safewatch.entity;

/** 一次请求的结果：返回的数据和是否成功 **/
public class ReturnValue {
	public Object result;
	public boolean isSuccess;
}
