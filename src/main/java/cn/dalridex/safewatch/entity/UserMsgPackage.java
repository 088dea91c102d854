/*
 * Holds a command name in the public CMD field and an untyped parameter list; neither is checked.
 */
package cn.dalridex.safewatch.entity;

import java.util.List;

/** 推送连接上收发的一个包：命令和参数 **/
public class UserMsgPackage {
	public String CMD;
	private List Parameters;

	public UserMsgPackage() {
	}

	public List getParameters() {
		return Parameters;
	}

	public void setParameters(List parameters) {
		Parameters = parameters;
	}
}
