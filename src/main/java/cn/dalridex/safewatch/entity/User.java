/*
 * Carries a login name and password, and converts them to and from the small JSON object used to
 * store the account. The two static methods are inverses of each other.
 */
package cn.dalridex.safewatch.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** 登录用户：登录名（手表号）和密码 **/
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String LoginName;
	private String PassWord;

	public User() {
	}

	public String getLoginName() {
		return LoginName;
	}

	public void setLoginName(String loginName) {
		LoginName = loginName;
	}

	public String getPassWord() {
		return PassWord;
	}

	public void setPassWord(String passWord) {
		PassWord = passWord;
	}

	/**
	 * 从保存的账户信息 {"LoginName","PassWord"} 读出用户
	 */
	public static User parseSimpleUserInfo(JSONObject json) {
		User user = new User();
		// isNull is true both for an absent key and for a JSON null, so either case gives null
		// rather than optString's empty string. For example, {"LoginName":"123"} yields LoginName
		// "123" and PassWord null.
		user.setLoginName(json.isNull("LoginName") ? null : json.optString("LoginName"));
		user.setPassWord(json.isNull("PassWord") ? null : json.optString("PassWord"));
		return user;
	}

	/**
	 * 生成保存用的账户信息 {"LoginName","PassWord"}
	 */
	public static JSONObject generateSimpleUserInfoWithJson(String loginName, String passWord) {
		JSONObject json = new JSONObject();
		try {
			// org.json's put with a null value removes the key, so a null password is left out and
			// reads back as null.
			json.put("LoginName", loginName);
			json.put("PassWord", passWord);
		} catch (JSONException e) {
			// 只放字符串，不会发生
		}
		return json;
	}
}
