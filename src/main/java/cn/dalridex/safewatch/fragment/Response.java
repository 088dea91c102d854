package cn.dalridex.safewatch.fragment;

/** 手表命令的结果：m_iResult 为服务器返回码（0 表示已发送），m_szDesc 为给用户看的说明 **/
public class Response {
	/**
	 * Set to 0 or 1 for commands; left at 0 for the device detail reply.
	 */
	public int m_iResult;
	public String m_szDesc;
}
