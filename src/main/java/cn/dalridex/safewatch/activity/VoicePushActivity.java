/*
 * Shows the voice-message conversation for the current watch and lets the user hold a button to
 * record and send a new voice message. prepareData fills the list from the local message table,
 * choosing the query from the launching Intent's extras, and VoiceMessageAdapter renders each
 * message as a left or right bubble. Recording runs as a chain of callbacks: long press, a delayed
 * start sound, the start sound's completion starting the recorder, release or a 6000 ms timeout
 * playing the end sound, and the end sound's completion running a rotate-then-fade animation whose
 * end calls send. send uploads through apiRequester and adds the message to the list only when the
 * server reports success.
 */
package cn.dalridex.safewatch.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.DatabaseDao;
import cn.dalridex.safewatch.database.DateUtil;
import cn.dalridex.safewatch.database.VoiceRecorder;
import cn.dalridex.safewatch.database.WatchDatabaseHelper;
import cn.dalridex.safewatch.entity.MG_UserMsgM;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.view.ConstomTextView;
import cn.dalridex.safewatch.view.RoundedDrawable;
import cn.dalridex.safewatch.view.XListView;
import cn.dalridex.safewatch.view.XListView.IXListViewListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 *只是一条不用改变的消息，不用下拉刷新
 */
public class VoicePushActivity extends BaseActivity implements MediaRecorder.OnErrorListener,MediaRecorder.OnInfoListener{
	/**
	 * Passed into every item's text map; prepareData resets it to false, while addMessage and a
	 * matching real-time update set it to true.
	 */
	boolean needToUpdateData = false; // 需要从数据库中刷新数据
	private ImageButton backButton; // 返回按钮控件
	private XListView listView; // 装载消息的xListView控件
	/**
	 * Held in ascending CreateTime order, because queryMessages reverses its newest-first result.
	 */
	private List<MG_UserMsgM> messages; // 消息实体对象
	private VoiceMessageAdapter messageAdapter;
	/**
	 * 消息数据的发送者的SerialNumber 暂时等于 ManbuConfig.CurDevice.getSerialnumber()
	 */
	String peerSerial;
	/**
	 * Filter value for the Desc column in queryMessages; real-time messages are also compared
	 * against it before the list is reloaded.
	 */
	private String msgType;

	
	/** 从配置中获取本机的SerialNumber */
	private String localSerial = null;
	
	/**
	 * Every content view the adapter has bound, so stopViewAnimations can stop their playback
	 * before a new recording; cleared whenever prepareData reloads the list.
	 */
	List<ConstomTextView> voiceViews = new ArrayList<ConstomTextView>();
	boolean isRecording = false;
	/**
	 * Stays null until RecordPermissionProbe runs, then holds its verdict.
	 */
	Boolean hasRecordPermission = null;
	/** 手指按下的系统时间*/
	long pressStartTime;
	/** 手指松开时的系统时间*/
	long pressEndTime;
	/**
	 * Runs the delayed start and end sounds and the forced-stop task; onDestroy clears all of
	 * them.
	 */
	Handler handler = new Handler();
	/**
	 * Only the most recent start or end sound player is kept here; stopPlaying releases it and
	 * sets it to null.
	 */
	private MediaPlayer player;
	/**
	 * Set by the long press and cleared on ACTION_UP, so touch events before a long press are
	 * ignored and the start sound plays only while the finger is still down.
	 */
	boolean isPressing = false;
	/** 录音按钮*/
	Button recordButton;
	/** 录音波 */
	View waveView;
	/** 录音波动画，用于触摸录音按钮时使用*/
	AnimationDrawable waveAnimation;
	/** AnimationDrawable对象，用于触摸录音按钮时使用*/
	AnimationDrawable buttonAnimation;
	/** 停止“录音完成”动画及由录音完成按钮变为录音波按钮动画时需要使用*/
	Animation fadeOutAnimation;
	/** “录音完成”动画的旋转动画效果*/
	Animation rotateAnimation;
	private VoiceRecorder recorder;
	/** 用于检测录音权限的临时文件*/
	File tempRecordFile;
	/**
	 * Set by startRecording and reset to null after send, so a null value means there is nothing
	 * new to send.
	 */
	String recordFilePath;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_push);
		initViews(); // 初始化视图
		initListeners(); // 视图监听器初始化
		// Only devices with type ID 36, or no current device, get data and an adapter; for any
		// other type the list stays empty.
		if(ManbuConfig.CurDevice!=null && ManbuConfig.CurDevice.getDeviceTypeID()!=36){
			logger.info("onCreate()",getResources().getString(R.string.error_accesstion_message));
		}
		else{
			prepareData();
			messageAdapter = new VoiceMessageAdapter(this,messages);
			listView.setAdapter(messageAdapter); // 映射全部消息内容到显示控件
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logger.verbose("PopMessageActivity  onNewIntent()调用");
		// Replaces the stored Intent so that prepareData reads the extras of the new launch, not
		// the first one.
		setIntent(intent); // 设置新传过来的Intent。
		logger.info("onNewIntent()","prepareData()调用，准备要显示的数据!");
		prepareData(); // 准备要进行显示的数据
	}

	/**
	 * 初始化列表视图
	 */
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.popmessage_start_getback);

		listView = (XListView) findViewById(R.id.popmessage_startlistview);
		
		recordButton = (Button) findViewById(R.id.record_voice_button);
		waveView = findViewById(R.id.record_voice_wave);

		/* 没有必要设置下拉刷新时的标题 */
		listView.setPullLoadEnable(false); // 不允许上拉加载更多
		listView.setPullRefreshEnable(false); // 不允许下拉刷新
		listView.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {

			}
		});
		
		// Both view backgrounds must be AnimationDrawable frame animations in the layout,
		// otherwise these casts throw ClassCastException.
		waveAnimation = (AnimationDrawable) waveView.getBackground();
		buttonAnimation = (AnimationDrawable) recordButton.getBackground();
		fadeOutAnimation = new AlphaAnimation(1.0f, 0);
		// Turns 900 degrees, which is two and a half turns, around the view's centre in 300 ms.
		rotateAnimation = new RotateAnimation(0.0f, 900.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		fadeOutAnimation.setDuration(300);
		rotateAnimation.setDuration(300);
		// Both animations share one listener, which uses the end of the rotation to start the fade
		// and the end of the fade to send the recording.
		rotateAnimation.setAnimationListener(animationListener);
		fadeOutAnimation.setAnimationListener(animationListener);
	}

	/**
	 * 监听器初始化
	 */
	protected void initListeners() {
		backButton.setOnClickListener(backClickListener);

		// Returning true consumes the long press; any earlier playback, view animation and
		// recorder are stopped first, so only one recording can be in progress.
		recordButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				pressStartTime = System.currentTimeMillis();
				isPressing = true;
				stopViewAnimations();
				stopPlaying();
				releaseRecorder();
				waveAnimation.start();
				// The wave animation runs for about 200 ms as press feedback, then the start sound
				// plays if the button is still held.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						waveAnimation.stop();
						if (isPressing) playRawResource("speech_record_start",R.raw.speech_record_start);
					}
				}, 200);
				
				/** 限制录音时间*/
				Message msg=new Message();
				// Message 1110 makes timerHandler schedule Maxrunningtime 6000 ms after the press,
				// which caps the recording length.
				msg.what=1110;
				Bundle b=new Bundle();
				b.putLong("starttime", pressStartTime);
				msg.setData(b);
				timerHandler.sendMessage(msg);
				return true;
			}
		});

		// Returns false so the button still sees the events and can detect the long press that
		// sets isPressing.
		recordButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if(isPressing){
					switch (ev.getAction()) {
					case MotionEvent.ACTION_UP:
						// A press of 5000 ms or less is ended here. A longer press skips this and
						// leaves the recording to the forced stop, which fires 6000 ms after the
						// press.
						pressEndTime = System.currentTimeMillis();
						
						/**判断是否录音时间已超过5秒，如果超过，则不再调用*/
						if(pressEndTime-pressStartTime<=5000){
							handler.postDelayed(new Runnable() {
								public void run() {
									releaseRecorder();
									stopPlaying();
									playRawResource("speech_record_end",R.raw.speech_record_end);
								}
							}, 100);
							// Message 1929 cancels the pending forced stop, so the end sound does
							// not play a second time.
							Message msg=new Message();
							msg.what=1929;
							Bundle b=new Bundle();
							b.putBoolean("isEnd", true);
							msg.setData(b);
							timerHandler.sendMessage(msg);
						}
						// Cleared even when the 5000 ms branch was skipped, so a start sound still
						// pending from the 200 ms delay will not play.
						isPressing = false;
						break;
					}
				}
				
				return false;
			}
		});
	}
	
	/**
	 * 限制录音最大时间
	 */
	Handler timerHandler=new Handler(){
		// Only the latest scheduled task is remembered, and message 1929 removes exactly that one
		// from handler.
		private Maxrunningtime maxRunningTask;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1110:// 超过最长录音时间后强制结束录音
					maxRunningTask=new Maxrunningtime();
					handler.postDelayed(maxRunningTask, 6000);
					break;
					
					case 1929:
						handler.removeCallbacks(maxRunningTask);
						break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Forced end of a recording: it releases the recorder and plays the end sound, and the end
	 * sound's completion then sends the file as usual.
	 */
	public class Maxrunningtime implements Runnable {
		public void run() {
			releaseRecorder();
			stopPlaying();
			playRawResource("speech_record_end",R.raw.speech_record_end);
		}
    }
	
	/**
	 * Builds an android.resource URI for the raw file called name, then prepares and starts it
	 * synchronously; any failure is only logged, and no completion callback follows.
	 */
	private void playRawResource(String name,int resId){
		player = new MediaPlayer();
		player.setOnCompletionListener(completionListener);
		// The resource ID is stored as the player's audio session ID, and completionListener reads
		// it back to tell which of the two sounds has finished.
		player.setAudioSessionId(resId);
		try{
			player.setDataSource(context, Uri.parse(new StringBuilder("android.resource://").append(ManbuConfig.APP_PACKAGE_NAME).append("/raw/").append(name).toString()));
			player.prepare();
	        player.start();
	    } 
	    catch (Exception e) {
	        logger.error("startPlaying()", e.getMessage());
	    }
	}
	/**
	 * Can be called repeatedly, because after the first call player is null.
	 */
	public void stopPlaying() {
		if(player!=null){
			player.stop();
			player.release();
			player = null;
		}
    }

	View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.popmessage_start_getback:
				finish();
				break;
			}
		}

	};
	
	private MediaPlayer.OnCompletionListener completionListener=new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The start sound (R.raw.speech_record_start) triggers recording. The end sound
			// (R.raw.speech_record_end) starts the "recording done" rotate-then-fade sequence.
			switch(mp.getAudioSessionId()){
				// Recording starts only after the start sound has finished, so the prompt itself
				// is not recorded.
				case R.raw.speech_record_start:
					startRecording();
					// The button frame animation starts only when startRecording left isRecording
					// set.
					if(isRecording){
						waveAnimation.selectDrawable(0);
						buttonAnimation.start();
					}
					break;
				case R.raw.speech_record_end:
					buttonAnimation.stop();
					// Swaps in the spinning circle image before the 300 ms rotation.
					waveView.setBackgroundResource(R.drawable.main_microphone_circle_recognizing);
					waveView.startAnimation(rotateAnimation);
					break;
			}
		}
	};
	private Animation.AnimationListener animationListener=new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// When the rotation ends, the end image fades out; when the fade ends, the wave
			// background is restored and the recording is sent.
			if(rotateAnimation.equals(animation)){
				waveView.setBackgroundResource(R.drawable.main_microphone_recognize_end);
				waveView.startAnimation(fadeOutAnimation);
			}
			else if(fadeOutAnimation.equals(animation)){
				// Puts the wave AnimationDrawable back and resets the button to its first frame,
				// so the next press starts from the idle state.
				waveView.setBackgroundDrawable(waveAnimation);
				buttonAnimation.selectDrawable(0);
				//发送语音文件
				MG_UserMsgM msg = new MG_UserMsgM();
				// Message type 5 with this Desc marks a voice message; the same Desc string is the
				// filter used in the isLocalMessage branch of prepareData.
				msg.setIIsSender(true);
				msg.setMsgType(5);
				msg.setDesc("[SHX520_434B_Voice]");
				msg.setUrl(recordFilePath);
				msg.setIsTODevice("true");
				// 只发送本次录下的文件（松开太早时没有录音），发过的不再发
				if (recordFilePath != null) {
					// Clearing the path after sending makes sure a repeated animation end cannot
					// send the same file twice.
					send(msg);
					recordFilePath = null;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removes pending delayed sounds and the forced-stop task so they cannot run after the
		// activity is destroyed, and releases the last start or end sound.
		handler.removeCallbacksAndMessages(null);
		stopViewAnimations();
		stopPlaying();
		
		releaseRecorder();
		super.onDestroy();
	}
	
	/**
	 * Stops playback in every bound bubble, so a message playing aloud does not overlap a new
	 * recording.
	 */
	final void stopViewAnimations(){
		for(ConstomTextView view:voiceViews){
			if(view!=null){
				view.stopPlaying();
			}
		}
	}
	
	/**
	 * Clears isRecording before releasing; a second call finds recorder null and only clears the
	 * flag again.
	 */
	final void releaseRecorder(){
		isRecording = false;
		if(recorder!=null){
			recorder.release();
			recorder = null;
		}
	}
	
	
	
	final void startRecording(){
		isRecording = true;
		// Each recording gets a new file named RECORED_DIR plus a random UUID plus ".amr", with
		// AMR wideband audio in an MPEG-4 container.
		recordFilePath = new StringBuilder().append(ManbuConfig.RECORED_DIR).append(UUID.randomUUID().toString()).append(".amr").toString();
    	recorder = new VoiceRecorder(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AMR_WB, recordFilePath);
    	recorder.prepare();
    	recorder.start();
	}
	
	/**
	 * Fills the sender and receiver fields, gives the message a create time no earlier than the
	 * newest one in the list, and uploads it; the list changes only in the success callback.
	 */
	final void send(MG_UserMsgM msg) {
		msg.setFrom(localSerial);
		msg.setTo(peerSerial);
		msg.setUserId(localSerial);
		msg.setSendState(1);

		msg.setIIsSender(true);

		// The fields are filled before this check, but without a local serial nothing is uploaded.
		if (localSerial == null) {
			context.showToast(false,
					"数据发送失败!");
			logger.debug("sendMessage", "消息接收者不存在!");
			return;
		}
		// If the last item is at 1,000,000 ms and the clock reads 990,000, the new message gets
		// 1,010,000, so it still sorts after the last item.
		long localMax = System.currentTimeMillis();
		long listMax = 0;
		if (messageAdapter.getCount() > 0) {
			listMax = ((MG_UserMsgM) messageAdapter
					.getItem(messageAdapter.getCount() - 1)).getCreateTime()
					.getTime();
		}

		msg.setCreateTime(new Date(localMax >= listMax ? localMax : listMax + 10000));
		// The ID is the object's hash code written as a decimal string.
		msg.set_id(msg.hashCode()+"");
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("Msg", msg);
		values.put("fileName", "");
		msg.setIsRead(0);
		// 上传到服务器（ApiAction.sendMessage），成功后才显示在列表中
		apiRequester.execute(Api.sendMessage, new ApiAction<Map<String, Object>>() {
			@Override
			public void response(ReturnValue ret) {
				// On success the message is appended to the end of the list.
				if (ret.isSuccess) {
					messageAdapter.addMessage(msg, 0);
				} else {
					showToast(false, R.string.operation_failed);
				}
			}
		}, values);
	}
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Recorder errors are only logged; the recording chain carries on.
		logger.error("onError()", "what="+what+",extra="+extra);
	}
	
	/**
	 * Reads one page of messages matching sender, receiver, Desc and user ID, newest first, and
	 * returns them oldest first.
	 */
	private List<MG_UserMsgM> queryMessages(String toSerialNumber,
			String fromSerialNumber, String userId, String msgtype,
			int loadStart, int loadRange) {
		DatabaseDao db = new DatabaseDao(context,
				WatchDatabaseHelper.databaseName, null,
				WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE);
		List<MG_UserMsgM> messages = new ArrayList<MG_UserMsgM>();

		// The limit is written as "start,range", so loadStart 0 and loadRange 50 give "0,50",
		// which is the 50 newest matching rows.
		List<MG_UserMsgM> msgs = db.query(MG_UserMsgM.class, true, null,"S520WATCH_From=? and S520WATCH_To=?  and  S520WATCH_Desc=? and S520WATCH_UserId=?", new String[] { fromSerialNumber,toSerialNumber, msgtype, userId},null, null, "S520WATCH_CreateTime desc", new StringBuilder().append(loadStart).append(",").append(loadRange).toString());
		// 查询结果按时间倒序排列，这里反转为按时间正序
		for (int i = msgs.size() - 1; i >= 0; i--) {
			messages.add(msgs.get(i));
		}

		return messages;
	}

	/** 将消息标记为已读 */
	private void markMessagesRead(List<MG_UserMsgM> msgs) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("markHasRead", msgs);
		// The local markMessageHasRead command sets the read flag of each unread row.
		apiRequester.execute(Api.markMessageHasRead, null, parameters);
	}

	/**
	 * Binds messages to two bubble layouts, left for received and right for sent, and keeps one
	 * view per position instead of recycling views.
	 */
	class VoiceMessageAdapter extends BaseAdapter {
		private Context context;
		Map<Integer, String> positionTexts = new HashMap<Integer, String>();
		private  Map<String, RoundedDrawable> drawableCache = new HashMap<String, RoundedDrawable>();

		private int selectedPosition = -1;

		private LayoutInflater inflater;
		private List<MG_UserMsgM> messages;
		/**
		 * Indexed by list position; an entry is replaced only when that position now holds a
		 * message of the other direction.
		 */
		private SparseArray<View> viewCache = new SparseArray<View>();

		public VoiceMessageAdapter(Context context, List messages) {
			this.context = context;
			this.messages = messages;
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Type 1 is a message this device sent, type 0 a received one; getViewTypeCount must stay
		 * 2 to match.
		 */
		@Override
		public int getItemViewType(int position) {
			MG_UserMsgM msg = messages.get(position);
			boolean isMine = msg.getIIsSender();

			return isMine ? 1 : 0; // 自己发送的在右边显示，收到的消息在左边显示。
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return messages == null ? 0 : messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Chooses or inflates the bubble, tints its background, feeds the content view a one-item
		 * map describing the voice message, and shows the time label.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MG_UserMsgM msg = messages.get(position);

			int type = getItemViewType(position);
			logger.debug("getView()", "position=" + position
					+ " convertView=" + convertView);

			// The convertView from the list is ignored; each position keeps its own view in
			// viewCache, made again when the position now holds a message of the other direction.
			convertView = viewCache.get(position);
			// 仅仅在为记录视图在内存中的保存位置或视图的收发方向与消息不符时进行初始化,同时记录该视图的显示消息发送发还是接收者*
			if (convertView == null || (type == 1) != (Boolean) convertView.getTag(R.layout.main_popmessage)) {
				switch (type) {
				case 0:// 推送消息
					convertView = inflater.inflate(
							R.layout.listview_item_voice_left,
							parent, false);
					// Key R.layout.main_popmessage holds the sender flag. findViewCached uses the plain
					// tag, so the two do not clash.
					convertView.setTag(R.layout.main_popmessage, false);// 接收消息
																				// 为false
					break;
				case 1:
					convertView = inflater.inflate(
							R.layout.listview_item_voice_right,
							parent, false);
					convertView.setTag(R.layout.main_popmessage, true);// 我发送的消息
																				// 为true
					break;
				}
				// The view is cached immediately, so later calls for this position reuse it.
				viewCache.put(position, convertView);// 初始化之后直接放到viewCache中。
			}
			TextView time = ViewHolder.findViewCached(convertView,
					R.id.message_time);
			
			
			ConstomTextView msgView = ViewHolder.findViewCached(convertView,R.id.message_content);
			View messageBackground = ViewHolder.findViewCached(convertView,R.id.message_background);
			
			switch (type) {
			case 0:
				// Gray background for received messages, green for sent ones.
				messageBackground.setBackgroundResource(R.drawable.shape_dot_gray);
				break;
			case 1:
				messageBackground.setBackgroundResource(R.drawable.shape_dot_green);
				break;
			}
			
			// Each content view is registered once, however often the position is bound.
			if(!voiceViews.contains(msgView)){
				voiceViews.add(msgView);
			}
			
			ArrayList<HashMap<String, Object>> texts = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("message", msg);
			map.put("popmessage_listview_item_warn", null);
			map.put("needToUpdateData", needToUpdateData);
			map.put("fromSerialnumber", peerSerial);
			map.put("type", "voice");
			map.put("align", type == 1 ? "right" : "left");
			// When the URL is null, the message's Context field is used as the source instead.
			String originalUrl = msg.getUrl() != null ? msg.getUrl() : msg.getContext();
			String newUrl;
			// Remote http URLs are used as they are. Relative names get RECORED_URL_BEFORE in
			// front. Absolute local paths are used unchanged. Without a URL, the message's Context
			// (the recording's file name) is used.
			if(originalUrl.startsWith("http://")){
				if(originalUrl.contains("=")){
					newUrl = originalUrl.replace("=", "=");
				}
				else{
					newUrl = originalUrl;
				}
			}
			else if(!originalUrl.startsWith("/")){
				newUrl = new StringBuilder().append(ManbuConfig.RECORED_URL_BEFORE).append(originalUrl).toString();
			}
			else{
				newUrl = originalUrl;
			}
			map.put("value", newUrl);
			map.put("deviceType", 36);
			logger.debug("voice message:", newUrl);
			map.put("position", String.valueOf(position));
			texts.add(map);
			
			// The tag is cleared before setText receives the new map, so no earlier binding state
			// remains on this reused view.
			msgView.setTag(null);
			msgView.setText(texts);

			time.setText(DateUtil.friendlyTime(msg.getCreateTime()));
			time.setVisibility(View.VISIBLE);

			// The time label is hidden when the previous message has the same sender and is at
			// most 60,000 ms older; a gap of 45,000 ms hides it, one of 61,000 ms shows it.
			if (position >= 1) {
				MG_UserMsgM pre = messages.get(position - 1);
				if (pre.getFrom().equals(msg.getFrom())) {
					if (msg.getCreateTime().getTime()
							- pre.getCreateTime().getTime() <= 60 * 1000) // 1分钟之内连续发送的消息，仅显示第一条的显示时间
						time.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		/**
		 * Appends to the end of the list and refreshes the view; it also sets needToUpdateData.
		 */
		public void addMessage(MG_UserMsgM msg, int pos) {
			needToUpdateData = true;
			messages.add(msg);
			this.notifyDataSetChanged();
		}

		/**
		 * Only swaps the list; callers call notifyDataSetChanged themselves.
		 */
		public void setMessages(List<MG_UserMsgM> messages) {
			this.messages = messages;
		}
	}
	
	public static class ViewHolder {

		@SuppressWarnings("unchecked")
		public static <T extends View> T findViewCached(View view, final int id) {

			SparseArray<View> cached = (SparseArray<View>) view.getTag();
			if (cached == null) {

				cached = new SparseArray<View>();
				view.setTag(cached);
			}
			View viewFound = cached.get(id);
			if (viewFound == null) {

				viewFound = view.findViewById(id);
				cached.put(id, viewFound);
			}
			return (T) viewFound;
		}
	}
	
	/**
	 * 快速准备要显示要实时更新的数据
	 */
	private void prepareData() {
		
		// Reads the local serial, which also serves as receiver and user ID, then picks one of
		// three sources from the Intent: all local voice messages, a message from a notification,
		// or a real-time batch.
		needToUpdateData = false;
		
		logger.info("prepareData()", "prepareData() 进来了!!!");

		// The current device's serial number is used when there is one; otherwise the value stored
		// in the config under "Serialnumber".
		localSerial = ManbuConfig.getCurDeviceSerialnumber(); 
		localSerial = localSerial == null ? ManbuConfig
				.getFromConfig(context, "Serialnumber", String.class) : localSerial;

		String userId = localSerial; // 获取当前用户ID，用于从数据库获取相关数据
		String toSerial = localSerial; // 消息的接收者

		Intent intent = getIntent();
		/**
		 * 得到消息发送者的SerialNumber
		 */
		peerSerial = localSerial;

		// In the local-message branch, the peer is the local serial itself, so the query selects
		// messages whose sender and receiver are both this device.
		if (intent.getBooleanExtra("isLocalMessage", false)) {
			msgType = "[SHX520_434B_Voice]";
			messages = queryMessages(toSerial, peerSerial, userId, msgType, 0,
					50);

			// An empty result is not marked as read and leaves voiceViews as it is.
			if (messages == null || messages.size() == 0); // 不处理
			else {
				markMessagesRead(messages);
				voiceViews.clear();
			}
			if (messageAdapter != null) {
				messageAdapter.setMessages(messages);
				messageAdapter.notifyDataSetChanged();
			}
			logger.info("prepareData()", "prepareData() 调用完毕!!!");
		} 
		else {
			// A notification message must be addressed to the local serial; otherwise the activity
			// shows a toast and finishes without loading anything.
			MG_UserMsgM msg = (MG_UserMsgM) intent
					.getSerializableExtra("NotificationBarPopMessage");
			if (msg != null) { // 如果是点击通知栏过来的

				/**
				 * 通知栏跳转的消息应该是发给本机的，否则提示并退出
				 */
				if (!localSerial.equals(msg.getTo())) {
					showToast(false, R.string.error_accesstion_message);
					this.finish();
					return;
				}

				// The message type and the peer come from the notification, so the conversation
				// with that sender is shown.
				msgType = (String) intent.getSerializableExtra("type");
				logger.verbose("通知栏点击:" + msg);

				peerSerial = msg.getFrom();

				messages = queryMessages(msg.getTo(), peerSerial, userId,
						msgType, 0, 50);
				voiceViews.clear();
				if (messageAdapter == null) {
					messageAdapter = new VoiceMessageAdapter(
							this,
							messages);
					listView.setAdapter(messageAdapter); // 映射全部消息内容到显示控件
				} else {
					messageAdapter.setMessages(messages);
					messageAdapter.notifyDataSetChanged();
				}
				markMessagesRead(messages);
			} else {
				List<MG_UserMsgM> msgs = (List<MG_UserMsgM>) intent
						.getSerializableExtra("RealTimeUpdatePopMessages");

				// Real-time batches are ignored until an adapter exists, and when the extra is
				// missing.
				if (messageAdapter == null || msgs == null);
				else {
					// Only the first message's receiver is checked against the local serial.
					MG_UserMsgM first = msgs.get(0);
					// 如果请求数据的用户不是当前的用户，退出
					if (!localSerial.equals(first.getTo())) {
						logger.info("prepareData()", getResources().getString(R.string.error_accesstion_message));
						return;
					}
					boolean isSame = false;
					boolean updated = false;

					// Evaluated as (Desc equals msgType) or (msgType equals the message type), so
					// either match counts.
					if (first.getDesc() != null && first.getDesc().equals(msgType)
							|| msgType.equals(first.getMsgType()))
						isSame = true;

					if (isSame) {
						// The first message from the current peer to this device reloads the list
						// from the database, and the loop stops there.
						for (MG_UserMsgM rmsg : msgs) {
							if (peerSerial.equals(rmsg.getFrom())
									&& localSerial.equals(rmsg.getTo())) {
								needToUpdateData = true;

								try {
									messages = queryMessages(rmsg.getTo(),
											rmsg.getFrom(), userId,
											msgType, 0, 50);
								} catch (Exception e) {
									logger.info("dataBaseError:"
											+ e.getMessage());
								}
								voiceViews.clear();
								if (messageAdapter == null) {
									messageAdapter = new VoiceMessageAdapter(
											this,
											messages);
									listView.setAdapter(messageAdapter); // 映射全部消息内容到显示控件
								} else {
									messageAdapter.setMessages(messages);
									messageAdapter.notifyDataSetChanged();
								}
								updated = true;
								break;
							}
						}
						if (updated) { // mark read only if the list was updated
							markMessagesRead(messages);
						}
					} else {
						logger.info(
								"prepareData()",
								"实时消息与当前消息类型不一致!");
					}
				}
				logger.info("prepareData()", "prepareData() 调用完毕!!!");
			}
		}
	}

	/**
	 * Checks whether audio is really being recorded by comparing tempRecordFile's length before
	 * and after a 200 ms sleep, then deletes the file and stores the verdict in the config. The
	 * activity field and its tempRecordFile must be set before run is called.
	 */
	static class RecordPermissionProbe implements Runnable {
		VoicePushActivity activity;
		@Override
		public void run() {
			long recordLength = activity.tempRecordFile.length();
			try{
				//睡眠短暂时间，以便测试时，短暂等待开启录音权限
				Thread.sleep(200);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			finally{
				long recordLengthChanged = activity.tempRecordFile.length();
				// A length above zero that did not change counts as granted permission and also
				// sets isRecording.
				if(recordLength==recordLengthChanged && recordLengthChanged>0){
					activity.hasRecordPermission = true;
					activity.isRecording = true;
					activity.logger.info("test()", "获取到录音权限，开始录音...");
					activity.backClickListener.onClick(activity.recordButton);
				}
				else if(recordLengthChanged==0 || recordLengthChanged>recordLength){
					activity.hasRecordPermission = false;
					activity.isRecording = false;
				}

				activity.logger.info("test()", "hasGetRecordVoicePermissionAllow="+String.valueOf(activity.hasRecordPermission));
				// The file is made read-only for its owner and then deleted.
				activity.tempRecordFile.setWritable(false,true);
		    	activity.tempRecordFile.delete();

		    	// The verdict is stored under "hasGetRecordVoicePermissionAllow", so it can be
		    	// read on later launches.
		    	ManbuConfig.putInConfig(activity.context, "hasGetRecordVoicePermissionAllow", activity.hasRecordPermission);
			}
		}
	}
}
