package cn.dalridex.safewatch.activity;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.DateUtil;
import cn.dalridex.safewatch.database.SqlFormatter;
import cn.dalridex.safewatch.entity.MG_UserMsgM;
import cn.dalridex.safewatch.entity.SHX002COWResult;
import cn.dalridex.safewatch.view.ConstomTextView;
import cn.dalridex.safewatch.view.RoundedDrawable;
import cn.dalridex.safewatch.view.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row type 1 is a message sent from the local serial number and 0 is any other. The adapter shares
 * its list with the activity.
 */
public class PopMessageActivity$PopMessageAdapter extends BaseAdapter {
	public PopMessageActivity$PopMessageAdapter(PopMessageActivity activity,
			Context context, List<MG_UserMsgM> messages) {
		this.activity = activity;
		this.context = context;
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
	}

	public int getItemViewType(int position) {
		return isSenderAt(position) ? 1 : 0;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return this.messages == null ? 0 : this.messages.size();
	}

	public Object getItem(int position) {
		return this.messages.get(position);
	}

	public long getItemId(int position) {
		return Long.valueOf(position).longValue();
	}

	public View getView(final int position, View convertView,
			ViewGroup parent) {
		MG_UserMsgM message = (MG_UserMsgM) this.messages
				.get(position);
		this.activity.logger.debug("getView()", "position=" + position + " convertView="
				+ convertView);
		// Views are cached by position and the passed convertView is ignored, so each position
		// keeps its own view.
		convertView = (View) this.viewCache.get(position);
		if (convertView == null) {
			convertView = this.inflater.inflate(
					R.layout.popmessage_text_item, parent, false);
			// This tag marks views inflated here, so other views are inflated again.
			convertView.setTag(R.layout.main_popmessage, Boolean.valueOf(true));
			this.viewCache.put(position, convertView);
			RoundedImageView headImageView = (RoundedImageView) PopMessageActivity$ViewHolder.findViewCached(convertView, R.id.popmessage_listview_item_headimage);
			headImageView.setTag(Boolean.valueOf(false));// 加载背景标识位
		} else if (true != ((Boolean) convertView
				.getTag(R.layout.main_popmessage)).booleanValue()) {
			convertView = this.inflater.inflate(
					R.layout.popmessage_text_item, parent, false);
			convertView.setTag(R.layout.main_popmessage, Boolean.valueOf(true));
			this.viewCache.put(position, convertView);
		}

		TextView timeView = (TextView) PopMessageActivity$ViewHolder.findViewCached(convertView, R.id.popmessage_listview_item_time_text);
		ConstomTextView contentView = (ConstomTextView) PopMessageActivity$ViewHolder.findViewCached(convertView, R.id.popmessage_listview_item_text);

		ImageView warningView = (ImageView) PopMessageActivity$ViewHolder
				.findViewCached(convertView,
						R.id.popmessage_listview_item_warn);
		// Content views are collected so the activity can release them in onDestroy.
		if (!this.activity.textViews.contains(contentView)) {
			this.activity.textViews.add(contentView);
		}
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("message", message);
		map.put("popmessage_listview_item_warn", warningView);
		map.put("needToUpdateData",
				Boolean.valueOf(this.activity.hasNewMessage));
		map.put("fromSerialnumber", this.activity.fromSerialnumber);

		// Location-style Cow messages show a string built from the context data and the create time
		// in place of their text; the message keeps its text, as marking it read stores it whole.
		String text = message.getContext();
		if ("[SHX520_0084_Cow]".equals(message.getDesc())) {
			try {
				String cowContext = SHX002COWResult.SHX002COW
						.getLocalStateData(message.getContextData(),
								message.getCreateTime()).getString(
								"context");
				text = cowContext;
				map.put("message", message);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Type 4 means an image, checked before voice. Voice is chosen by the screen's type, not
		// by the message.
		if (message.getMsgType() == 4) {
			String url = message.getUrl();
			map.put("type", "image");
			map.put("value", url);
		} else if ("[SHX520_434B_Voice]".equals(this.activity.messageType)) {
			map.put("type", "voice");
			map.put("align", "right");
			map.put("value", ManbuConfig.RECORED_URL_BEFORE + message.getContext());
			this.activity.logger.debug("voice message:", ManbuConfig.RECORED_URL_BEFORE + message.getContext());
		} else {
			map.put("type", "text");
			map.put("value", SqlFormatter.format(text));
		}
		map.put("position", String.valueOf(position));
		list.add(map);
		contentView.setTag(this.activity.chatHelper);
		contentView.setText(list);
		timeView.setText(DateUtil.formatDateWith("yyyy-MM-dd HH:mm:ss",message.getCreateTime()));
		timeView.setVisibility(View.VISIBLE);
		// Hides the time when the same sender posts again within 60 s, for example 30 s after the
		// last message.
		if (position >= 1) {
			MG_UserMsgM previousMessage = (MG_UserMsgM) this.messages.get(position - 1);
			if (previousMessage.getFrom().equals(message.getFrom())) {
				long timeGap = message.getCreateTime().getTime()
						- previousMessage.getCreateTime().getTime();
				if (timeGap <= 60000L) {
					timeView.setVisibility(View.INVISIBLE);
				}
			}
		}
		return convertView;
	}

	Map<Integer, String> typeCache = new HashMap<Integer, String>();
	private Map<String, RoundedDrawable> drawableCache = new HashMap<String, RoundedDrawable>();
	private Context context;
	private int selectedPosition = -1;
	private SparseArray<View> viewCache = new SparseArray<View>();
	final PopMessageActivity activity;

	/**
	 * resendIndex is unused; the message always goes to the end.
	 */
	public void addMessage(MG_UserMsgM message, int resendIndex) {
		this.activity.hasNewMessage = true;
		this.messages.add(message);
		notifyDataSetChanged();
	}

	private boolean isSenderAt(int position) {
		return ((MG_UserMsgM) this.messages.get(position)).getFrom().equals(
				this.activity.localSerialnumber);
	}

	public void setMessages(List<MG_UserMsgM> messages) {
		this.messages = messages;
	}

	private LayoutInflater inflater;
	private List<MG_UserMsgM> messages;
}
