/*
 * Shows one conversation between this device and one sender, read from the local message table and
 * filtered by a message type. prepareData reads the launching intent in one of three ways: a local
 * open with type and sender extras, a message from a notification, or a batch of real-time
 * messages. In each case it queries the newest 50 rows, flips them to oldest-first, hands them to
 * PopMessageAdapter and asks the API to mark them read. When the adapter builds a row it reads
 * activity fields (localSerialnumber, fromSerialnumber, messageType, hasNewMessage, chatHelper),
 * so prepareData must set these before the list draws. Each content view the adapter binds is
 * collected in textViews and released in onDestroy.
 */
package cn.dalridex.safewatch.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.DatabaseDao;
import cn.dalridex.safewatch.database.DateUtil;
import cn.dalridex.safewatch.database.SqlFormatter;
import cn.dalridex.safewatch.database.WatchDatabaseHelper;
import cn.dalridex.safewatch.entity.MG_UserMsgM;
import cn.dalridex.safewatch.entity.SHX002COWResult;
import cn.dalridex.safewatch.view.ConstomTextView;
import cn.dalridex.safewatch.view.RoundedDrawable;
import cn.dalridex.safewatch.view.RoundedImageView;
import cn.dalridex.safewatch.view.XListView;

import com.chat.helper.ChatHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 弹出对话框
 */
public class PopMessageActivity extends BaseActivity implements MediaRecorder.OnErrorListener,
		MediaRecorder.OnInfoListener {

	private TextView titleText;
	private ImageView backButton;
	private ImageButton moreButton;
	private ImageButton voiceButton;
	private EditText inputEditText;
	private XListView listView;
	private PopMessageAdapter messageAdapter;
	private List<MG_UserMsgM> messages;
	private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	final String imageMimeType = "image/*";
	/**
	 * Every ConstomTextView the adapter has bound, kept so onDestroy can release each one; cleared
	 * whenever a new message list is loaded.
	 */
	List<ConstomTextView> textViews = new ArrayList<ConstomTextView>();
	/**
	 * Reset at the start of each prepareData; set true when a matching real-time message arrives
	 * or a message is sent, and passed to each row as "needToUpdateData".
	 */
	boolean hasNewMessage = false;
	String fromSerialnumber;
	/**
	 * Filled by prepareData from the current device serial number, falling back to the saved
	 * "Serialnumber" setting; the adapter compares it with each message's sender.
	 */
	String localSerialnumber = null;
	/**
	 * Either a String description tag such as "[SHX520_434B_Voice]" or an Integer message type,
	 * where -1 selects all ordinary messages; queryMessages and getTitleByType branch on which it
	 * is.
	 */
	Object messageType;
	private String iconUrl;
	private String fromId;
	ChatHelper chatHelper;
	File voiceFile;
	boolean isRecording = false;
	/**
	 * Stays null until a recording probe or a failed stop sets it; RecordPermissionProbe saves
	 * this value to the config.
	 */
	Boolean voicePermissionAllowed = null;
	private int counter = 0;
	
	private String voiceDir;
	private MediaRecorder recorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before any row is drawn, because the adapter tags every content view with it.
		chatHelper = new ChatHelper(this, eventHandler);
		voiceDir =Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + this.getPackageName() + File.separator
				+ "voice" + File.separator;
		// initViews must run before setListeners, which uses backButton.
		initViews();
		setListeners();		
		initCommon();
		
		// On the first call messageAdapter is still null, so the local path only fills messages,
		// and the next two lines bind them.
		prepareData();
		messageAdapter = new PopMessageAdapter(this, this, messages);
		listView.setAdapter(messageAdapter);
	}

	@Override
	protected void onDestroy() {
		// Releases the collected text views before the base class tears the activity down.
		releaseViews();
		super.onDestroy();
	}

	private void releaseViews() {
		for (ConstomTextView tv : textViews) {
			if (tv != null) {
				tv.release();
			}
		}
	}

	/**
	 * Clears the input box and stamps the sender, receiver and state fields. These fields are set
	 * before the null check, so with no local number the message is filled in but never shown.
	 */
	private void send(MG_UserMsgM dataMessage) {
		inputEditText.setText("");
		dataMessage.setFrom(localSerialnumber);
		dataMessage.setTo(fromSerialnumber);
		dataMessage.setUserId(localSerialnumber);
		dataMessage.setSendState(1);
		dataMessage.setIIsSender(true);

		if (localSerialnumber == null) {
			context.showToast(false, "数据发送失败!");
			logger.debug("sendMessage", "消息接收者不存在!");
			return;
		}

		// keep the new message ordered after the last one in the list
		long createTime = System.currentTimeMillis();
		long lastTime = 0;
		if (messageAdapter.getCount() > 0) {
			lastTime = ((MG_UserMsgM) messageAdapter.getItem(messageAdapter
					.getCount() - 1)).getCreateTime().getTime();
			// Example: now = 1000 ms and the last item = 1500 ms gives 1600, so the new row still
			// sorts after the last one.
			createTime = createTime >= lastTime ? createTime : lastTime + 100;
		}
		dataMessage.setCreateTime(new Date(createTime));
		// The id is only the object's hash code as text.
		dataMessage.set_id(dataMessage.hashCode() + "");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("Msg", dataMessage);
		data.put("fileName", "");
		
		inputEditText.setTag(false);
		dataMessage.setIsRead(0);
		// addMessage appends at the end of the list and sets hasNewMessage.
		messageAdapter.addMessage(dataMessage, 0);
	}

	/**
	 * stop() can throw when nothing was recorded, and that case is read as recording being denied;
	 * finally always resets, releases and nulls the recorder, so a second call does nothing.
	 */
	final void stopRecording() {
		isRecording = false;
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				voicePermissionAllowed = false;
				e.printStackTrace();
			} finally {
				recorder.reset();
				recorder.release();
				recorder = null;
			}
		}
	}

	@Override
	protected void onPause() {
		logger.debug("onPause()", "ttttttttttttttttttt");
		super.onPause();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logger.info("PopMessageActivity  onNewIntent()调用");
		// Replaces the stored intent so that prepareData's getIntent reads the new extras.
		setIntent(intent);
		logger.info("onNewIntent()", "prepareData()调用，准备要显示的数据!");
		prepareData();

	}

	protected void initViews() {
		
		setContentView(R.layout.main_popmessage);
		titleText = (TextView) findViewById(R.id.title_text);
		listView = (XListView) findViewById(R.id.popmessage_text_listview);
		// The list shows one fixed page with no pull gestures.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);

		backButton = (ImageView) findViewById(R.id.title_back);
		backButton.setClickable(true);

		moreButton = (ImageButton) findViewById(R.id.title_btn_edit);
		moreButton.setVisibility(View.GONE);
		voiceButton = new ImageButton(context) ;
	}

	/**
	 * The WHERE clause binds fromSerialNumber to From and toSerialNumber to To, orders by create
	 * time descending and limits with "start,limit" (0,50 gives the newest 50). The result is
	 * reversed to oldest-first. A messageType that is neither String nor Integer yields an empty
	 * list.
	 */
	@SuppressWarnings("unchecked")
	private List<MG_UserMsgM> queryMessages(String toSerialNumber, String fromSerialNumber,
			String userSerialNumber, Object messageType, int start, int limit) {

		DatabaseDao mDatabaseDao = new DatabaseDao(context,
				WatchDatabaseHelper.databaseName, null,
				WatchDatabaseHelper.databaseVersion,
				DatabaseDao.TABLES_MESSAGE);

		List<MG_UserMsgM> newestFirst = new ArrayList<MG_UserMsgM>();

		if (messageType instanceof String) {
			newestFirst = mDatabaseDao.query(MG_UserMsgM.class, true, null,
					"S520WATCH_From=? and S520WATCH_To=? and S520WATCH_Desc=? and S520WATCH_UserId=?",
					new String[] { fromSerialNumber, toSerialNumber, messageType.toString(),
							userSerialNumber }, null, null,
					"S520WATCH_CreateTime desc", start + "," + limit);
		} else if (messageType instanceof Integer) {
			// -1 keeps every message except types 1 and 2 and the five location, step,
			// temperature, Cow and voice tags.
			if (messageType.equals(-1)) {
				String excludedDescs = " not in ('[SHX520_004_Location]','[SHX520_0081_StepData]','[SHX520_0083_Temperature]','[SHX520_0084_Cow]','[SHX520_434B_Voice]')";

				newestFirst = mDatabaseDao.query(MG_UserMsgM.class, true, null,
						"S520WATCH_From=? and S520WATCH_To=? and S520WATCH_UserId=? and "
								+ "S520WATCH_MsgType not in (1,2) and "
								+ "S520WATCH_Desc" + excludedDescs,
						new String[] { fromSerialNumber, toSerialNumber, userSerialNumber }, null, null,
						"S520WATCH_CreateTime desc", start + "," + limit);
			} else {
				newestFirst = mDatabaseDao.query(MG_UserMsgM.class, true, null,
						"S520WATCH_From=? and S520WATCH_To=? and S520WATCH_MsgType=? and S520WATCH_UserId=?",
						new String[] { fromSerialNumber, toSerialNumber, messageType.toString(),
								userSerialNumber }, null, null,
						"S520WATCH_CreateTime desc", start + "," + limit);
			}

		}
		List<MG_UserMsgM> oldestFirst = new ArrayList<MG_UserMsgM>();
		for (int i = newestFirst.size() - 1; i >= 0; i--) {
			oldestFirst.add(newestFirst.get(i));
		}
		return oldestFirst;
	}

	private void prepareData() {

		hasNewMessage = false;

		logger.info("prepareData()", "prepareData() 进来了!!!");
		// Guards against being called before the views exist.
		if (titleText == null) {
			initViews();
		}

		localSerialnumber = ManbuConfig.getCurDeviceSerialnumber();
		localSerialnumber = localSerialnumber != null ? localSerialnumber
				: ManbuConfig.getFromConfig(context,
						"Serialnumber", String.class);
		
		String userSerialnumber =  localSerialnumber;
		
		MG_UserMsgM receivedMsg;
		Intent intent = getIntent();
		// A local open loads history for the type and sender given in the extras; otherwise the
		// intent carries a notification message or a real-time batch.
		boolean isLocalMessage = intent.getBooleanExtra("isLocalMessage", false);
		// Local opens load history from the database; onCreate sets up the adapter, and a later
		// open hands the new list to the existing one.
		if (isLocalMessage) {
			messageType = intent.getSerializableExtra("type");
			iconUrl = intent.getStringExtra("iconUrl");
			fromId = intent.getStringExtra("fromId");
			fromSerialnumber = intent.getStringExtra("fromSerialnumber");
			// Reads messages sent from the other device to this one.
			messages = queryMessages(localSerialnumber, fromSerialnumber, userSerialnumber, messageType, 0, 50);// 查询并填充数据
			if (messages != null && messages.size() != 0) {// init title
				// The title comes from the oldest loaded message unless the type maps to a fixed
				// title.
				titleText.setText(getTitleByType(messageType, messages.get(0)
						.getTitle()));
				markMessagesRead(messages);// mark has read!
				textViews.clear();
			}
			if (messageAdapter != null) {
				messageAdapter.setMessages(messages);
				messageAdapter.notifyDataSetChanged();
			}
			logger.info("prepareData()", "prepareData() 调用完毕!!!");
			return;
		}
		
		// Notification path: the tapped message supplies the sender, and its recipient must be
		// this device.
		receivedMsg = (MG_UserMsgM) intent.getSerializableExtra("NotificationBarPopMessage");
		
		if (receivedMsg != null) {
								
			// Throws if localSerialnumber is null. A foreign message closes the screen unread.
			if(!localSerialnumber.equals(receivedMsg.getTo())){
				//非本设备的消息
				showToast(false, R.string.error_accesstion_message);
				finish();
				return;
			}
			messageType = intent.getSerializableExtra("type");
			
			String title = getTitleByType(messageType, receivedMsg.getTitle());
			
			logger.info("通知栏点击:" + receivedMsg);
			
			fromSerialnumber = receivedMsg.getFrom();
			titleText.setText(title);
			
			messages = queryMessages(receivedMsg.getTo(), fromSerialnumber, userSerialnumber, messageType, 0, 50);// 查询并填充数据
			textViews.clear();
			// On the first onCreate this creates an adapter, and onCreate then replaces it with a
			// new one on the same list.
			if (messageAdapter == null) {
				messageAdapter = new PopMessageAdapter(PopMessageActivity.this, this, messages);
				listView.setAdapter(messageAdapter);
			} else {
				messageAdapter.setMessages(messages);
				messageAdapter.notifyDataSetChanged();
			}
			markMessagesRead(messages);
			
		} else{
			
			// Real-time path: it needs an open conversation (an existing adapter). The first
			// message's recipient decides whether the batch belongs to this device.
			List<MG_UserMsgM> intentMessages = (List<MG_UserMsgM>) intent.getSerializableExtra("RealTimeUpdatePopMessages");
			if (messageAdapter == null || intentMessages == null) {
				logger.info("prepareData()", "prepareData() 调用完毕!!!");
				return;
			}
			
			boolean needToMarkHasReadMsg = false;
			receivedMsg = intentMessages.get(0);
			if(!localSerialnumber.equals(receivedMsg.getTo())){
				logger.info("prepareData()",  getResources().getString(R.string.error_accesstion_message));
				return;
			}
			
			// The batch is accepted when its description tag matches a String type or its message
			// type matches an Integer type.
			if ((receivedMsg.getDesc() != null && receivedMsg.getDesc().equals(messageType))
					|| messageType.equals(receivedMsg.getMsgType())) {
				for (MG_UserMsgM rmsg : intentMessages) {
					// Only the first message from the current sender triggers a reload; the break
					// skips the rest, since one query already covers them.
					if (fromSerialnumber.equals(rmsg
							.getFrom())&& localSerialnumber.equals(rmsg.getTo())) {
						
						hasNewMessage = true;

						iconUrl = ManbuConfig.U_Image_Url_Before + "="+ rmsg.getFrom_U_Image();
						// If the query throws, messages keeps the earlier list, which is still
						// rebound and marked read.
						try {
								messages = queryMessages(rmsg.getTo(), rmsg.getFrom(), userSerialnumber,
									messageType, 0, 50);
						} catch (Exception e) {
							logger.info("dataBaseError:" + e.getMessage());
						}

						textViews.clear();
						if (messageAdapter == null) {
							messageAdapter = new PopMessageAdapter(
									PopMessageActivity.this, this, messages);
							listView.setAdapter(messageAdapter);
						} else {
							messageAdapter.setMessages(messages);
							messageAdapter.notifyDataSetChanged();
						}
						needToMarkHasReadMsg = true;
						break;
					}
				}

				// 消息全部设为已读
				if (needToMarkHasReadMsg) {
					markMessagesRead(messages);
				}
			} else {
				logger.info("prepareData()", "实时消息与当前消息类型不一致!");
			}
			logger.info("prepareData()", "prepareData() 调用完毕!!!");
		}
	}
	
	//	弹出信息的标题栏目

	private String getTitleByType(Object messageType, String title) {
		if ("[SHX520_004_Location]".equals(messageType)) {
			title = getResources().getString(R.string.dingweixinxi);
		} else if ("[SHX520_0081_StepData]".equals(messageType)) {
		} else if("[SHX520_0083_Temperature]".equals(messageType)){
			title = getResources().getString(R.string.wendu);
		}else if ("[SHX520_0084_Cow]".equals(messageType)) {
			title = getResources().getString(R.string.zhuitiao);
		} else if ("[SHX520_434B_Voice]".equals(messageType)) {
			title = getResources().getString(R.string.yuyinxiaoxi);
		}else if ("[SHX520_434C_TextPush]".equals(messageType)) {
			title = getResources().getString(R.string.tuisongxiaoxi);
		} else if (messageType.equals(1)) {
			title = getResources().getString(R.string.gaojingxiaoxi);
		} else if (messageType.equals(2)) {
			title = getResources().getString(R.string.yedashuju);
		}
		return title;
	}

	protected void setListeners() {

		backButton.setOnClickListener(new BackClickListener(this));
	}

	/**
	 * mark messages hasRead
	 * 
	 * @param list
	 */
	private void markMessagesRead(List<MG_UserMsgM> list) {
		// The whole list is sent under "markHasRead" in a single request.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("markHasRead", list);
		apiRequester.execute(Api.markMessageHasRead, null, parameters);
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		logger.error("onError()", "what=" + what + ",extra=" + extra);
		
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
	}

	/**
	 * Checks recording permission by sampling voiceFile's length twice, 100 ms apart. An unchanged
	 * non-zero size means allowed; zero or growth means denied. A file that shrinks to a non-zero
	 * size sets neither and keeps the earlier values.
	 */
	static class RecordPermissionProbe implements Runnable {
		PopMessageActivity activity;

		@Override
		public void run() {
			// a non-empty file that stopped growing means recording is allowed
			long sizeBefore = this.activity.voiceFile.length();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			long sizeAfter = this.activity.voiceFile.length();
			if ((sizeBefore == sizeAfter) && (sizeAfter > 0L)) {
				this.activity.voicePermissionAllowed = true;
				this.activity.isRecording = true;
			} else if ((sizeAfter == 0L) || (sizeAfter > sizeBefore)) {
				this.activity.voicePermissionAllowed = false;
				this.activity.isRecording = false;
			}
			// The probe file is deleted after the check, and the result is stored in the config,
			// which may be null.
			this.activity.voiceFile.setWritable(false, true);
			this.activity.voiceFile.delete();
			ManbuConfig.putInConfig(this.activity.context,
					"hasGetRecordVoicePermissionAllow",
					this.activity.voicePermissionAllowed);
		}
	}

	/**
	 * Logs a failed recording start, distinguishing in-call mode from an internal error. In the
	 * internal case an empty voice file is deleted. In both cases it ends with stopRecording.
	 */
	static class RecordStartErrorTask implements Runnable {
		PopMessageActivity activity;
		private boolean isInCallMode;
		private RuntimeException error;

		@Override
		public void run() {
			if (this.isInCallMode) {
				this.activity.logger.error("startRecording()",
						"MODE_IN_CALL:" + this.error.getMessage());
			} else {
				this.activity.logger.error("startRecording()",
						"INTERNAL_ERROR:" + this.error.getMessage());
				if ((this.activity.voiceFile.exists()) && (this.activity.voiceFile.length() == 0L)) {
					this.activity.isRecording = false;
					this.activity.logger.error("startRecording()", "程序内部出错，录音文件大小为0!");
					if (this.activity.voiceFile.delete()) {
						this.activity.logger.error("startRecording()", "录音文件删除成功!");
					} else {
						this.activity.logger.error("startRecording()", "录音文件删除失败!");
					}
				}
			}
			this.activity.stopRecording();
		}
	}

	static class BackClickListener implements View.OnClickListener {
		final PopMessageActivity activity;

		BackClickListener(PopMessageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
				activity.finish();

		}
	}

	/**
	 * Keeps one row view per position in viewCache instead of reusing the convertView that
	 * ListView passes in.
	 */
	public static class PopMessageAdapter extends BaseAdapter {
		public PopMessageAdapter(PopMessageActivity activity,
				Context context, List<MG_UserMsgM> messages) {
			this.activity = activity;
			this.context = context;
			this.messages = messages;
			this.inflater = LayoutInflater.from(context);
		}

		public int getItemViewType(int position) {
			// View type 1 marks rows sent from this device and 0 marks received rows, matching the
			// two types counted below.
			return isSenderAt(position) ? 1 : 0;
		}

		public int getViewTypeCount() {
			return 2;
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public int getCount() {
			// A null list counts as empty.
			return this.messages == null ? 0 : this.messages.size();
		}

		public Object getItem(int position) {
			return this.messages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MG_UserMsgM message = this.messages
					.get(position);
			this.activity.logger.debug("getView()", "position=" + position + " convertView="
					+ convertView);
			// The passed convertView is replaced by the view cached for this position, so each
			// position inflates once; the keyed tag marks views built here.
			convertView = this.viewCache.get(position);
			if (convertView == null) {
				convertView = this.inflater.inflate(
						R.layout.popmessage_text_item, parent, false);
				convertView.setTag(R.layout.main_popmessage, true);
				this.viewCache.put(position, convertView);
				// ViewHolder keeps its lookups in the view's plain tag, which is separate from the
				// keyed marker tag set above.
				RoundedImageView headImageView = ViewHolder.findViewCached(convertView, R.id.popmessage_listview_item_headimage);
				headImageView.setTag(false);// 加载背景标识位
			} else if (true != (Boolean) convertView
					.getTag(R.layout.main_popmessage)) {
				convertView = this.inflater.inflate(
						R.layout.popmessage_text_item, parent, false);
				convertView.setTag(R.layout.main_popmessage, true);
				this.viewCache.put(position, convertView);
			}

			TextView timeView = ViewHolder.findViewCached(convertView, R.id.popmessage_listview_item_time_text);
			ConstomTextView contentView = ViewHolder.findViewCached(convertView, R.id.popmessage_listview_item_text);

			ImageView warningView = ViewHolder
					.findViewCached(convertView,
							R.id.popmessage_listview_item_warn);
			// contains() stops a reused content view from being listed twice for release.
			if (!this.activity.textViews.contains(contentView)) {
				this.activity.textViews.add(contentView);
			}
			// ConstomTextView takes a list with one map describing the row: message, type, value,
			// position and update flag.
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("message", message);
			map.put("popmessage_listview_item_warn", warningView);
			map.put("needToUpdateData",
					this.activity.hasNewMessage);
			map.put("fromSerialnumber", this.activity.fromSerialnumber);

			// Location-style Cow messages show a string built from the context data and the create time
			// in place of their text; the message keeps its text, as marking it read stores it whole.
			String text = message.getContext();
			if ("[SHX520_0084_Cow]".equals(message.getDesc())) {
				try {
					text = SHX002COWResult.SHX002COW
							.getLocalStateData(message.getContextData(),
									message.getCreateTime()).getString(
									"context");
					map.put("message", message);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Type 4 is shown as an image by URL. Voice is chosen by the screen's type, not the
			// message's own. Everything else passes through SqlFormatter.format.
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
				// A row whose sender differs from the previous row always shows its time; the
				// first row has no previous row.
				MG_UserMsgM previousMessage = this.messages.get(position - 1);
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
		/**
		 * Keyed by position and never cleared by setMessages, so a position keeps its view across
		 * list swaps while getView rebinds its content.
		 */
		private SparseArray<View> viewCache = new SparseArray<View>();
		final PopMessageActivity activity;

		public void addMessage(MG_UserMsgM message, int resendIndex) {
			this.activity.hasNewMessage = true;
			this.messages.add(message);
			notifyDataSetChanged();
		}

		private boolean isSenderAt(int position) {
			// A row counts as sent when its sender equals this device's serial number.
			return this.messages.get(position).getFrom().equals(
					this.activity.localSerialnumber);
		}

		/**
		 * Does not notify; callers call notifyDataSetChanged afterwards.
		 */
		public void setMessages(List<MG_UserMsgM> messages) {
			this.messages = messages;
		}

		private LayoutInflater inflater;
		private List<MG_UserMsgM> messages;
	}

	public static class ViewHolder {
		/**
		 * The first lookup of an id uses findViewById, and later ones come from a SparseArray
		 * stored as the view's plain tag, so that tag must hold nothing else.
		 */
		public static <T extends View> T findViewCached(View view, int viewId) {
			SparseArray viewCache = (SparseArray) view.getTag();
			if (viewCache == null) {
				viewCache = new SparseArray<View>();
				view.setTag(viewCache);
			}
			View childView = (View) viewCache.get(viewId);
			if (childView == null) {
				childView = view.findViewById(viewId);
				viewCache.put(viewId, childView);
			}
			return (T) childView;
		}
	}
}
