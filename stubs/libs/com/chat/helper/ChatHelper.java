// Stand-in for com.chat.helper.ChatHelper, the outside chat helper library (not served by any package registry): it plays one voice message at a time for the chat views and reports play/stop to the screen's Handler.
package com.chat.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

/** 聊天界面共用的语音播放：同一时间只播一条，开始/停止时发事件给 eventHandler **/
public class ChatHelper {
	/** eventHandler 收到的 what；obj 是语音地址 **/
	public static final int EVENT_VOICE_PLAY = 1;
	public static final int EVENT_VOICE_STOP = 2;

	private final Context context;
	private final Handler eventHandler;
	private MediaPlayer player;
	private String playingUrl;
	private Runnable onStop;

	public ChatHelper(Context context, Handler eventHandler) {
		this.context = context;
		this.eventHandler = eventHandler;
	}

	/**
	 * 播放一条语音（http 地址或本地路径），正在播的那条先停止。
	 * 播完、出错或被停止时执行 onStop。
	 */
	public void playVoice(String url, Runnable onStop) {
		stopVoice();
		this.playingUrl = url;
		this.onStop = onStop;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopVoice();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stopVoice();
				return true;
			}
		});
		try {
			player.setDataSource(context, Uri.parse(url));
			player.prepareAsync();
		} catch (Exception e) {
			stopVoice();
			return;
		}
		post(EVENT_VOICE_PLAY, url);
	}

	/** 停止正在播放的语音 **/
	public void stopVoice() {
		if (player == null) {
			return;
		}
		MediaPlayer mp = player;
		Runnable stopped = onStop;
		String url = playingUrl;
		player = null;
		onStop = null;
		playingUrl = null;
		mp.release();
		if (stopped != null) {
			stopped.run();
		}
		post(EVENT_VOICE_STOP, url);
	}

	private void post(int what, Object obj) {
		if (eventHandler != null) {
			eventHandler.obtainMessage(what, obj).sendToTarget();
		}
	}
}
