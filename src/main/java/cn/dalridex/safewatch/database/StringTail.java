package cn.dalridex.safewatch.database;

/** 取字符串的末尾 **/
public class StringTail {
	/** 蓝牙地址 "AA:BB:CC:DD:EE:FF" 的长度 **/
	private static final int ADDRESS_LENGTH = 17;

	/**
	 * 末尾的 17 个字符，即 "名称\n地址" 一行中的蓝牙地址；不足 17 个字符时返回原文
	 */
	public static String lastSeventeenChars(String text) {
		// Text of exactly 17 characters is returned whole. A null text throws.
		if (text.length() <= ADDRESS_LENGTH) {
			return text;
		}
		return text.substring(text.length() - ADDRESS_LENGTH);
	}
}
