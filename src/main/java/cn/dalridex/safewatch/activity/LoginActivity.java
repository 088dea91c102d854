/*
 * Login screen that fills in the name and password from a JSON list of saved accounts in the
 * "systemSet" config, can log in automatically, and sends the credentials through the API
 * requester. initViews reads the list and picks the account that matches the "Code" extra, or else
 * the first saved one. saveUser rewrites the list with that account first. login checks the fields
 * and then starts LoginAction on the requester. LoginAction runs the login, token and time-zone
 * calls; on success it stores the current user, records the login in the history table and opens
 * MainActivity. A popup list backed by that table lets the user pick or delete a recent account.
 */
package cn.dalridex.safewatch.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.DatabaseDao;
import cn.dalridex.safewatch.database.WatchDatabaseHelper;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private ImageView dropdownArrow;
	private TextView loginButton;
	EditText userNameEdit, passWordEdit;
	CheckBox rememberCheckBox;
	private CheckBox autoLoginCheckBox;

	/**
	 * Values taken from the edit fields or from the chosen saved account; login() checks and sends
	 * these, not the fields' live text.
	 */
	String loginName = null, passWord = null;

	/**
	 * Rows for the drop-down, each with a "name" and a "drawable" key; the row listeners look
	 * names up by position, so this list follows the order of getUsernames().
	 */
	List<HashMap<String, Object>> accountNames;
	private HashMap<String, Object> dropdownData;
	private List<HashMap<String, Object>> historyItems = new ArrayList<HashMap<String, Object>>();

	PopupWindow accountPopup;

	Login_Adapter accountAdapter;
	/**
	 * Login history table: opened in initViews, closed in onStop, and queried by the drop-down and
	 * row listeners.
	 */
	DatabaseDao accountHistory;

	List<User> savedUsers = new ArrayList<User>();
	/**
	 * Account shown in the fields; several listeners create it on demand and overwrite its name
	 * and password before saving it.
	 */
	User selectedUser;

	boolean autoLogin = false;

	@Override
	protected void initViews() {
		accountHistory = new DatabaseDao(context, WatchDatabaseHelper.databaseName, null,
				WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_LOGIN);

		loginButton = (TextView) findViewById(R.id.radio_login);
		userNameEdit = (EditText) findViewById(R.id.account_edit);
		passWordEdit = (EditText) findViewById(R.id.password_edit);
		dropdownArrow = (ImageView) findViewById(R.id.iv_uname_dropdown);
		loginButton.setText(R.string.login);
		rememberCheckBox = (CheckBox) findViewById(R.id.remember_psw_checkbox);
		autoLoginCheckBox = (CheckBox) findViewById(R.id.auto_login_checkbox);

		// Optional login name passed in the "Code" extra; null when the screen starts without it.
		String code = (String) getIntent().getCharSequenceExtra("Code");

		/**
		 * 如果存有账户以及密码，就获取信息
		 */
		if (hasConfig("systemSet", "SimpleUserInfoList")) {
			String userInfoJson = (String) getConfig("systemSet", "SimpleUserInfoList");
			try {
				// On malformed JSON the error is logged, and the accounts parsed before the error
				// stay in savedUsers.
				JSONArray jsonArray = new JSONArray(userInfoJson);
				for (int i = 0; i < jsonArray.length(); i++) {// 如果存有多个账户
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					User user = User.parseSimpleUserInfo(jsonObject);
					savedUsers.add(user);// 转换到savedUsers里面
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (code != null) {
				// With a code, the last saved account whose name matches is chosen; if none
				// matches, a new account with that name and an empty password is used.
				for (User savedUser : savedUsers) {
					if (code.equals(savedUser.getLoginName())) {
						selectedUser = savedUser;
					}
				}
				if (selectedUser == null) {
					selectedUser = new User();
					selectedUser.setLoginName(code);
					selectedUser.setPassWord("");
				}
			} else {
				// Without a code, the most recently saved account is chosen, since saveUser keeps
				// it at index 0.
				selectedUser = savedUsers.size() > 0 ? savedUsers.get(0) : null;
			}
			if (selectedUser != null) {
				loginName = selectedUser.getLoginName();
				passWord = selectedUser.getPassWord();
				saveUser(selectedUser);
				userNameEdit.setText(loginName);
				passWordEdit.setText(passWord);
				if (hasConfig("systemSet", "isAutoLogin")) {
					// Auto login runs only when the stored flag is true and the static
					// skipAutoLogin is false; otherwise the stored flag is written back as false.
					if (!skipAutoLogin && (Boolean) getConfig("systemSet", "isAutoLogin")) {
						autoLogin = true;
						// Listeners are bound only after initViews, so this setChecked does not
						// trigger AutoLoginListener.
						autoLoginCheckBox.setChecked(autoLogin);
						login();
					} else {
						autoLogin = false;
						putConfig("systemSet", "isAutoLogin", false);
					}
				}
				rememberCheckBox.setChecked(true);
			}
		} else {
			if (code != null) {
				selectedUser = new User();
				selectedUser.setLoginName(code);
				// With no saved list, the default password is filled in only when the first-run
				// flag is stored and true.
				Boolean isFirstRun = ManbuConfig.getFromConfig(context, "isFirstRunApplication",
						Boolean.class);
				if (isFirstRun != null && isFirstRun) {
					selectedUser.setPassWord("123456");
					passWordEdit.setText("123456");
				}
				userNameEdit.setText(code);
			}
		}
	}

	/**
	 * Removes entries with the same login name, puts the account at the front of savedUsers and
	 * writes the whole list to "SimpleUserInfoList" as a JSON array of name/password objects.
	 * Example: with saved [b, a], saving a removes a at index 1 and gives [a, b].
	 */
	void saveUser(User user) {
		for (int i = 0; i < savedUsers.size(); i++) {
			User savedUser = savedUsers.get(i);
			if (savedUser.getLoginName().equals(user.getLoginName())) {
				savedUsers.remove(savedUser);
			}
		}
		savedUsers.add(0, user);
		JSONArray jsonArray = new JSONArray();
		for (User savedUser : savedUsers) {
			JSONObject jsonObject = User.generateSimpleUserInfoWithJson(savedUser.getLoginName(),
					savedUser.getPassWord());
			jsonArray.put(jsonObject);
		}
		putConfig("systemSet", "SimpleUserInfoList", jsonArray.toString());
	}

	@Override
	protected void bindListeners() {
		rememberCheckBox.setOnCheckedChangeListener(new RememberPasswordListener(this));
		autoLoginCheckBox.setOnCheckedChangeListener(new AutoLoginListener(this));
		loginButton.setOnClickListener(new LoginClickListener(this));
		dropdownArrow.setOnClickListener(new AccountDropdownListener(this));
	}

	/**
	 * Clears the stored cookies and rejects an empty or blank name or password with a toast. If
	 * the network is available, it shows a spinner and runs LoginAction. A checked remember box
	 * saves the account whether or not a request was sent.
	 */
	public void login() {
		ManbuConfig.putInConfig(context, "cookies", null);
		if (loginName == null || loginName.trim().isEmpty()) {
			showToast(false, R.string.tip_empty_login_name);
			return;
		}
		if (passWord == null || passWord.trim().isEmpty()) {
			showToast(false, R.string.tip_empty_password);
			return;
		}

		// LoginAction shares this map and clears and refills it for its follow-up calls.
		Map params = new HashMap();
		params.put("LoginName", loginName);
		params.put("PassWord", passWord);

		params.put("Key", ManbuConfig.KEY);

		if (isNetworkAvailable()) {
			showLoading(R.string.login_loading_text);
			apiRequester.execute(Api.Login, new LoginAction(this, params), null);
		}
		if (rememberCheckBox.isChecked()) {
			if (selectedUser == null) {
				selectedUser = new User();
			}
			selectedUser.setLoginName(loginName);
			selectedUser.setPassWord(passWord);
			saveUser(selectedUser);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ManbuApplication.activityList.clear();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Order matters: initViews may call login(), and because bindListeners runs after it,
		// checkbox changes made while filling in the fields fire no listeners.
		initViews();
		bindListeners();
		initData();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Releases the login history table opened in initViews.
		accountHistory.close();
	}

	// Builds the drop-down list of up to five recent user names
	void showAccountPopup(String[] users) {


		accountNames = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < users.length; i++) {

			// Names after the fifth are left out; for example, seven stored names give five rows.
			if (i < 5) {

				dropdownData = new HashMap<String, Object>();
				dropdownData.put("name", users[i]);
				dropdownData.put("drawable", R.drawable.delete_item);
				accountNames.add(dropdownData);
			}
		}


		String[] from = {"name", "drawable"};
		int[] to = {R.id.usernamehistory, R.id.iv_deluser};
		accountAdapter = new Login_Adapter(this, LoginActivity.this,
				accountNames, R.layout.delete_user_popup, from, to);

		ListView lv = new ListView(LoginActivity.this);
		lv.setAdapter(accountAdapter);
		accountAdapter.notifyDataSetChanged();
		// The popup is as wide as the name field, and being focusable it takes touches until
		// dismissed.
		accountPopup = new PopupWindow(lv, (userNameEdit.getWidth()), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		accountPopup.setFocusable(true);
		accountPopup.setOutsideTouchable(true);
		accountPopup.setBackgroundDrawable(getResources().getDrawable(
				R.color.account_popup_bg));
	}

	@Override
	public void onBackPressed() {

		// Finishes at once instead of the default back handling.
		finish();
	}

    /**
     * Static, so its value outlasts any single instance of this screen; when true, initViews
     * clears the stored auto-login flag instead of logging in.
     */
    public static boolean skipAutoLogin = false;

	/**
	 * Clears the password field on each change to the watched text.
	 */
	static class UserNameWatcher
		implements TextWatcher
	{
		LoginActivity activity;

		public void afterTextChanged(Editable editable)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			this.activity.passWordEdit.setText("");
		}
	}

	/**
	 * Unchecking rewrites the saved list without the current login name. Checking reads both
	 * fields and, when neither is blank, saves them as the front account.
	 */
	static class RememberPasswordListener
		implements CompoundButton.OnCheckedChangeListener
	{
		final LoginActivity activity;

		RememberPasswordListener(LoginActivity activity)
		{
			this.activity = activity;
		}

		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			if (!isChecked)
			{
				JSONArray jsonArray = new JSONArray();
				for (User savedUser : activity.savedUsers)
				{
					if (!activity.loginName.equals(savedUser.getLoginName())) {
						jsonArray.put(User.generateSimpleUserInfoWithJson(savedUser.getLoginName(), savedUser.getPassWord()));
					}
				}
				activity.putConfig("systemSet", "SimpleUserInfoList", jsonArray.toString());
				return;
			}
			// Reads the live field text, because the cached values may predate the user's edits.
			activity.loginName = activity.userNameEdit.getEditableText().toString();
			activity.passWord = activity.passWordEdit.getEditableText().toString();
			if ((activity.loginName != null) && (!activity.loginName.trim().isEmpty()) && (activity.passWord != null) && (!activity.passWord.trim().isEmpty()))
			{
				if (activity.selectedUser == null) {
					activity.selectedUser = new User();
				}
				activity.selectedUser.setLoginName(activity.loginName);
				activity.selectedUser.setPassWord(activity.passWord);
				activity.saveUser(activity.selectedUser);
			}
		}
	}

	/**
	 * Checking sets the stored auto-login flag only when the cached name and password are
	 * non-blank, and saves the account too; a blank value leaves the flag unchanged. Unchecking
	 * clears it.
	 */
	static class AutoLoginListener
		implements CompoundButton.OnCheckedChangeListener
	{
		final LoginActivity activity;

		AutoLoginListener(LoginActivity activity)
		{
			this.activity = activity;
		}

		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			if (isChecked)
			{
				if ((activity.loginName == null) || (activity.loginName.trim().isEmpty()) || (activity.passWord == null) || (activity.passWord.trim().isEmpty())) {
					return;
				}
				if (activity.selectedUser == null) {
					activity.selectedUser = new User();
				}
				activity.selectedUser.setLoginName(activity.loginName);
				activity.selectedUser.setPassWord(activity.passWord);
				activity.saveUser(activity.selectedUser);
				activity.putConfig("systemSet", "isAutoLogin", true);
				activity.autoLogin = true;
				return;
			}
			activity.autoLogin = false;
			activity.putConfig("systemSet", "isAutoLogin", false);
		}
	}

	static class LoginClickListener
		implements View.OnClickListener
	{
		final LoginActivity activity;

		LoginClickListener(LoginActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Copies the current field text into the cached values that login() checks and sends.
		 */
		public void onClick(View view)
		{
			activity.loginName = activity.userNameEdit.getText().toString();
			activity.passWord = activity.passWordEdit.getText().toString();
			activity.login();
		}
	}

	static class AccountDropdownListener
		implements View.OnClickListener
	{
		final LoginActivity activity;

		AccountDropdownListener(LoginActivity activity)
		{
			this.activity = activity;
		}

		public void onClick(View view)
		{
			// A closed list is built again from the current history; an open one is closed below.
			if ((activity.accountPopup != null) && (!activity.accountPopup.isShowing())) {
				activity.accountPopup = null;
			}
			if (activity.accountPopup != null)
			{
				if (!activity.accountPopup.isShowing()) {
					activity.accountPopup.showAsDropDown(activity.userNameEdit);
				} else {
					activity.accountPopup.dismiss();
				}
				return;
			}
			// With no popup, a new one is built from the table's names and shown; an empty table
			// gives the no-history toast.
			if (activity.accountHistory.getUsernames().length > 0)
			{
				activity.showAccountPopup(activity.accountHistory.getUsernames());
				// A newly built popup is not yet showing, so this branch is the one taken.
				if (!activity.accountPopup.isShowing())
				{
					activity.accountPopup.showAsDropDown(activity.userNameEdit);
					return;
				}
				activity.accountPopup.dismiss();
				return;
			}
			Toast.makeText(activity, R.string.no_history, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The request side performs the network calls, and response handles the resulting ReturnValue
	 * on the screen.
	 */
	static class LoginAction
		extends ApiAction<Boolean>
	{
		final LoginActivity activity;
		private final Map params;

		LoginAction(LoginActivity activity, Map params)
		{
			this.activity = activity;
			this.params = params;
		}

		/**
		 * True only when the base check accepts the value and it is true; isSuccessed is
		 * overridden to call this, so super avoids recursion.
		 */
		public boolean checkResult(Boolean result)
		{
			return (super.isSuccessed(result)) && (result.booleanValue());
		}

		public boolean isSuccessed(Boolean value)
		{
			return checkResult(value);
		}

		public Boolean request(int apiFlag)
		{
			return requestLogin(apiFlag);
		}

		/**
		 * After a true login, it builds a token from the device ID, the package version code and
		 * fixed text, stores it, and sends it. The reply is kept under "hasLogined", and the
		 * result becomes whether that reply is "True". It then reports the time-zone offset. An
		 * exception before the token reply leaves the login result unchanged.
		 */
		public Boolean requestLogin(int apiFlag)
		{
			Boolean result = activity.webService.callWithMap(Api.getApi(apiFlag), params, Boolean.class, activity.context);
			if (result != null && result)
			{
				params.clear();
				PackageManager pm = activity.context.getPackageManager();
				try
				{
					PackageInfo packageInfo = pm.getPackageInfo(activity.context.getPackageName(), PackageManager.GET_ACTIVITIES);
					TelephonyManager tm = (TelephonyManager) activity.context.getSystemService("phone");
					String imei = tm.getDeviceId();
					String sdkToken = String.valueOf(imei) + "_s520watch_northwind_" + packageInfo.versionCode + "_pro";
					activity.context.putConfig("systemSet", "Token", sdkToken);
					params.put("Token", sdkToken);

					String result2 = activity.webService.callWithMap(Api.getApi(Api.SaveAndroidToken), params, String.class, activity.context);
					ManbuConfig.putInConfig(activity.context, "hasLogined", result2);
					result = result2 != null && result2.equals("True");

					// Raw offset in minutes, ignoring daylight saving; for example, UTC+8 gives
					// 28800000 / 60000 = 480.
					int timeRaw = TimeZone.getDefault().getRawOffset() / 60000;
					params.clear();
					params.put("offsetTime", timeRaw);

					String resultTimeZone = activity.webService.callWithMap("SetTimeZone", params, String.class, activity.context);
					activity.logger.debug("SetTimeZone", resultTimeZone);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs in every case, so the map holds no token or offset after the calls.
					params.clear();
				}
			}
			return result;
		}

		/**
		 * On success, stores the user in data, in config and in ManbuConfig.curUser, saves the
		 * cookies and the name as "Serialnumber", records the login in the history table, then
		 * opens MainActivity and finishes. Otherwise it shows a failure toast.
		 */
		public void response(ReturnValue returnValue)
		{
			activity.hideLoading();
			if (returnValue.isSuccess)
			{
				if (activity.selectedUser == null) {
					activity.selectedUser = new User();
				}
				activity.selectedUser.setLoginName(activity.loginName);
				activity.selectedUser.setPassWord(activity.passWord);
				ManbuConfig.putInConfig(activity.context, "cookies", WebServiceClient.cookieStore);
				ManbuConfig.putInConfig(activity.context, "Serialnumber", activity.loginName);
				activity.putData("curUser", activity.selectedUser);
				activity.putConfig("systemSet", "curUser", activity.selectedUser);
				ManbuConfig.curUser = activity.selectedUser;
				Intent intent = new Intent(activity.context, MainActivity.class);
				intent.putExtra("isFirstLogin", true);
				activity.putConfig("systemSet", "isFirstLogin", true);
				// The history row keeps the password with flag 1 only when remember is checked;
				// otherwise it gets an empty password and flag 0, which SelectAccountListener maps
				// back to the checkbox.
				if (activity.rememberCheckBox.isChecked()) {
					activity.accountHistory.saveUser(activity.loginName, activity.passWord, 1);
				} else {
					activity.accountHistory.saveUser(activity.loginName, "", 0);
				}
				activity.context.openActivity(intent);
				activity.finish();
				return;
			}
			activity.showToast(false, R.string.login_failed);
		}
	}

	/**
	 * Inflates its own row views and attaches per-row click listeners; getItem returns the
	 * position itself rather than the row map.
	 */
	public static class Login_Adapter
		extends SimpleAdapter
	{
		final LoginActivity activity;
		private Context context;
		private List<HashMap<String, Object>> items;

		public Login_Adapter(LoginActivity activity, Context context, List items, int resource, String[] from, int[] to)
		{
			super(context, items, resource, from, to);
			this.activity = activity;
			this.context = context;
			this.items = items;
		}

		public int getCount()
		{
			return this.items.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int id)
		{
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			System.out.println(position);
			ViewHolder viewHolder;
			if (convertView == null)
			{
				viewHolder = new ViewHolder(activity);
				convertView = LayoutInflater.from(this.context).inflate(R.layout.delete_user_popup, null);
				viewHolder.deleteButton = ((ImageButton)convertView.findViewById(R.id.iv_deluser));
				viewHolder.nameView = ((TextView)convertView.findViewById(R.id.usernamehistory));
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// Listeners are set on each bind because a recycled row still carries the listener for
			// its earlier position.
			viewHolder.nameView.setText(this.items.get(position).get("name").toString());
			viewHolder.nameView.setOnClickListener(new SelectAccountListener(this, position));

			viewHolder.deleteButton.setOnClickListener(new DeleteAccountListener(this, position));

			return convertView;
		}

		static class SelectAccountListener
			implements View.OnClickListener
		{
			final Login_Adapter adapter;
			private final int position;

			SelectAccountListener(Login_Adapter adapter, int position)
			{
				this.adapter = adapter;
				this.position = position;
			}

			/**
			 * Looks the name up by position in the table's current names, so it depends on the
			 * popup rows being in getUsernames() order. A stored flag other than 0 or 1 leaves the
			 * checkbox as it is.
			 */
			public void onClick(View view)
			{
				String[] users = adapter.activity.accountHistory.getUsernames();
				adapter.activity.userNameEdit.setText(users[position]);
				adapter.activity.passWordEdit.setText(adapter.activity.accountHistory.getPassword(users[position]));
				int isSaved = adapter.activity.accountHistory.getIsSaved(users[position]);
				if (isSaved == 0) {
					adapter.activity.rememberCheckBox.setChecked(false);
				} else if (isSaved == 1) {
					adapter.activity.rememberCheckBox.setChecked(true);
				}
				adapter.activity.accountPopup.dismiss();
			}
		}

		static class DeleteAccountListener
			implements View.OnClickListener
		{
			final Login_Adapter adapter;
			private final int position;

			DeleteAccountListener(Login_Adapter adapter, int position)
			{
				this.adapter = adapter;
				this.position = position;
			}

			/**
			 * Closes the popup, deletes the account at this position from the table and from the
			 * row list, then builds and shows a new popup if any names remain.
			 */
			public void onClick(View view)
			{
				if (adapter.activity.accountPopup != null) {
					adapter.activity.accountPopup.dismiss();
				}
				String[] users = adapter.activity.accountHistory.getUsernames();
				if (users.length > 0)
				{
					adapter.activity.accountHistory.deleteUser(users[position]);
					adapter.activity.accountNames.remove(position);
					adapter.activity.accountAdapter.notifyDataSetChanged();
				}
				String[] remainingUsers = adapter.activity.accountHistory.getUsernames();
				if (remainingUsers.length > 0)
				{
					// Cleared before rebuilding, so showAccountPopup makes a fresh window for the
					// remaining names.
					adapter.activity.accountPopup = null;
					adapter.activity.showAccountPopup(remainingUsers);
					adapter.activity.accountPopup.showAsDropDown(adapter.activity.userNameEdit);
					return;
				}
				adapter.activity.accountPopup.dismiss();
			}
		}
	}

	/**
	 * Holds a row's two views in its tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		final LoginActivity activity;
		ImageButton deleteButton;
		TextView nameView;

		ViewHolder(LoginActivity activity)
		{
			this.activity = activity;
		}
	}
}
