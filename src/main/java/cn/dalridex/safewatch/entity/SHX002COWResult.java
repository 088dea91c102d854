/*
 * Turns an attendance push message into display text. The ContextData JSON supplies State, which
 * is 1 or 2, and the message time is formatted as hours and minutes and placed before the arrival
 * or departure word.
 */
package cn.dalridex.safewatch.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SHX002COWResult {
	/**
	 * 到校/离校考勤记录。推送消息的 ContextData 是 {"State": 1} （1 到校，2 离校），
	 * 显示的文字由它和消息时间生成。
	 */
	public static class SHX002COW {
		/** 到校 **/
		private static final int STATE_ENTER = 1;
		/** 离校 **/
		private static final int STATE_LEAVE = 2;

		/**
		 * 由考勤数据和时间得到显示内容，结果的 "context" 即显示的文字，如 "08:05 到校"
		 *
		 * @param contextData 消息的 ContextData（JSON）
		 * @param createTime 消息时间
		 */
		public static JSONObject getLocalStateData(String contextData, Date createTime) throws JSONException {
			JSONObject data = new JSONObject(contextData);
			int state = data.getInt("State");
			String stateText;
			if (state == STATE_ENTER) {
				stateText = "到校";
			} else if (state == STATE_LEAVE) {
				stateText = "离校";
			} else {
				// Any other State value throws JSONException here, and so does a missing State at
				// getInt, so no text is produced for unknown states.
				throw new JSONException("State: " + state);
			}
			JSONObject result = new JSONObject();
			result.put("context", new SimpleDateFormat("HH:mm").format(createTime) + " " + stateText);
			return result;
		}
	}
}
