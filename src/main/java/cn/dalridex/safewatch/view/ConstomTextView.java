/*
 * Shows one chat message as plain text, as an image loaded on a background thread, or as a voice
 * clip that is toggled by taps. setText(list) reads only the first map. When the type or value
 * changes, it stops playback, increments loadToken and resets imageState, so a reused view drops
 * work that belongs to the old message. A finished image load posts back through the main-thread
 * handler and is shown only if loadToken still matches. Voice playback goes through helper(), and
 * playVoice is handed voiceStopped as its callback, which clears playing.
 */
package cn.dalridex.safewatch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.chat.helper.ChatHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import cn.dalridex.safewatch.R;

/**
 * 一条聊天消息的内容：文字、图片（后台线程加载）或语音（点击播放，再点停止）。
 * tag 是 ChatHelper 时用它播放语音（同一时间只播一条），否则用自己的 ChatHelper。
 */
public class ConstomTextView extends TextView {
	/**
	 * Bound to the main looper, so an image decoded on the worker thread is applied to the view on
	 * the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String type;
	private String value;
	/** 图片：0 未加载，1 加载中，2 已加载完（成功或失败） **/
	private int imageState = 0;
	/** 每次加载图片加一，旧的加载结果不再显示 **/
	private int loadToken = 0;
	private boolean playing = false;
	private ChatHelper playingHelper;
	private ChatHelper ownHelper;

	public ConstomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 显示一条消息。用第一个 map 的键：type（"text"/"image"/"voice"），value（文字或地址），
	 * align（"left"/"right"）。
	 */
	public void setText(ArrayList<HashMap<String, Object>> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		HashMap<String, Object> map = list.get(0);
		String newType = (String) map.get("type");
		Object v = map.get("value");
		String newValue = v == null ? null : v.toString();
		// The same type and value mean the same message is being bound again, so imageState is
		// kept and an image that is already loading or shown is not fetched again.
		boolean same = TextUtils.equals(newType, type) && TextUtils.equals(newValue, value);
		if (!same) {
			stopPlaying();
			// Any load still in flight captured the old token, so its result fails the check in
			// loadImage and is dropped.
			loadToken++;
			imageState = 0;
		}
		type = newType;
		value = newValue;
		// An align of "right" gives END|CENTER_VERTICAL; any other value, including a missing one,
		// gives START|CENTER_VERTICAL.
		setGravity(("right".equals(map.get("align")) ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);

		if ("voice".equals(type)) {
			setCompoundDrawables(null, null, null, null);
			setOnClickListener(voiceClickListener);
			showVoiceState();
		} else if ("image".equals(type)) {
			setOnClickListener(null);
			setClickable(false);
			// Only state 0 starts a load; states 1 and 2 leave the loading text or the finished
			// result in place.
			if (imageState == 0) {
				imageState = 1;
				setCompoundDrawables(null, null, null, null);
				setText(R.string.constomtextview_image_loading);
				loadImage(value);
			}
		} else {
			setOnClickListener(null);
			setClickable(false);
			setCompoundDrawables(null, null, null, null);
			setText(value == null ? "" : value);
		}
	}

	/** 停止本条语音的播放 **/
	public void stopPlaying() {
		// Only asks the helper to stop; playing and playingHelper are cleared by voiceStopped, not
		// here.
		if (playing && playingHelper != null) {
			playingHelper.stopVoice();
		}
	}

	/** 界面销毁时：停止播放，丢掉还没加载完的图片 **/
	public void release() {
		stopPlaying();
		// The image thread keeps running, but its result no longer matches the token and is
		// discarded.
		loadToken++;
		imageState = 0;
		setCompoundDrawables(null, null, null, null);
	}

	/**
	 * A ChatHelper set as the view's tag is shared with other views; otherwise one helper is
	 * created lazily and reused on later taps.
	 */
	private ChatHelper helper() {
		Object tag = getTag();
		if (tag instanceof ChatHelper) {
			return (ChatHelper) tag;
		}
		if (ownHelper == null) {
			ownHelper = new ChatHelper(getContext(), null);
		}
		return ownHelper;
	}

	private void showVoiceState() {
		setText(playing ? R.string.constomtextview_voice_playing : R.string.constomtextview_voice);
	}

	// 语音：点一下播放，再点一下停止
	private final View.OnClickListener voiceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (playing) {
				stopPlaying();
				return;
			}
			// With no voice value, the tap does nothing and playing stays false.
			if (TextUtils.isEmpty(value)) {
				return;
			}
			playing = true;
			showVoiceState();
			// Remembered so that stopPlaying reaches the same helper even if the tag changes
			// later.
			playingHelper = helper();
			playingHelper.playVoice(value, voiceStopped);
		}
	};

	// 播完、出错或被别的语音顶掉
	private final Runnable voiceStopped = new Runnable() {
		@Override
		public void run() {
			playing = false;
			playingHelper = null;
			// The view may have been rebound to text or an image before this runs, so the voice
			// label is redrawn only while the message is still a voice message.
			if ("voice".equals(type)) {
				showVoiceState();
			}
		}
	};

	/** 后台线程读取图片（http 地址或本地路径），读完回到主线程显示 **/
	private void loadImage(final String url) {
		// Captured before the thread starts and compared on the main thread when the bitmap comes
		// back.
		final int token = loadToken;
		if (TextUtils.isEmpty(url)) {
			showImage(null);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// A leading slash is treated as a local file path; anything else is opened as
					// a URL stream.
					if (url.startsWith("/")) {
						bitmap = BitmapFactory.decodeFile(url);
					} else {
						InputStream in = new URL(url).openStream();
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					}
				} catch (Exception e) {
					// Any failure, including a malformed URL or a read error, ends in a null
					// bitmap and the failed text.
					bitmap = null;
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (token == loadToken) {
							showImage(result);
						}
					}
				});
			}
		}, "ConstomTextView-image").start();
	}

	private void showImage(Bitmap bitmap) {
		imageState = 2;
		if (bitmap == null) {
			setText(R.string.constomtextview_image_failed);
			return;
		}
		// 宽度不超过 160dp
		int maxWidth = (int) (160 * getResources().getDisplayMetrics().density);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w > maxWidth) {
			h = h * maxWidth / w;
			w = maxWidth;
		}
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		drawable.setBounds(0, 0, w, h);
		setText("");
		// The image is drawn as the top compound drawable, with empty text beside it.
		setCompoundDrawables(null, drawable, null, null);
	}
}
