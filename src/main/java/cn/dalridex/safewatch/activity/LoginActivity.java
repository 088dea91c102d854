package cn.dalridex.safewatch.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.DatabaseDao;
import cn.dalridex.safewatch.database.WatchDatabaseHelper;
import cn.dalridex.safewatch.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private ImageView dropdownArrow;
	private TextView loginButton;
	EditText userNameEdit, passWordEdit;
	CheckBox rememberCheckBox;
	private CheckBox autoLoginCheckBox;

	String loginName = null, passWord = null;

	List<HashMap<String, Object>> accountNames;
	private HashMap<String, Object> dropdownData;
	private List<HashMap<String, Object>> historyItems = new ArrayList<HashMap<String, Object>>();

	PopupWindow accountPopup;

	LoginActivity$Login_Adapter accountAdapter;
	DatabaseDao accountHistory;

	List<User> savedUsers = new ArrayList<User>();
	User selectedUser;

	boolean autoLogin = false;

	@Override
	protected void initViews() {
		accountHistory = new DatabaseDao(context, WatchDatabaseHelper.databaseName, null,
				WatchDatabaseHelper.databaseVersion, 3);

		loginButton = (TextView) findViewById(R.id.radio_login);
		userNameEdit = (EditText) findViewById(R.id.account_edit);
		passWordEdit = (EditText) findViewById(R.id.password_edit);
		dropdownArrow = (ImageView) findViewById(R.id.iv_uname_dropdown);
		loginButton.setText(R.string.login);
		rememberCheckBox = (CheckBox) findViewById(R.id.remember_psw_checkbox);
		autoLoginCheckBox = (CheckBox) findViewById(R.id.auto_login_checkbox);

		String code = (String) getIntent().getCharSequenceExtra("Code");

		/**
		 * 如果存有账户以及密码，就获取信息
		 */
		if (hasConfig("systemSet", "SimpleUserInfoList")) {
			String userInfoJson = (String) getConfig("systemSet", "SimpleUserInfoList");
			try {
				JSONArray jsonArray = new JSONArray(userInfoJson);
				for (int i = 0; i < jsonArray.length(); i++) {// 如果存有多个账户
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					User user = User.parseSimpleUserInfo(jsonObject);
					savedUsers.add(user);// 转换到savedUsers里面
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (code != null) {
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
				selectedUser = savedUsers.size() > 0 ? savedUsers.get(0) : null;
			}
			if (selectedUser != null) {
				loginName = selectedUser.getLoginName();
				passWord = selectedUser.getPassWord();
				saveUser(selectedUser);
				userNameEdit.setText(loginName);
				passWordEdit.setText(passWord);
				if (hasConfig("systemSet", "isAutoLogin")) {
					if (!skipAutoLogin && (Boolean) getConfig("systemSet", "isAutoLogin")) {
						autoLogin = true;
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
				Boolean isFirstRun = (Boolean) ManbuConfig.getFromConfig(context, "isFirstRunApplication",
						Boolean.class);
				if (isFirstRun != null && isFirstRun) {
					selectedUser.setPassWord("123456");
					passWordEdit.setText("123456");
				}
				userNameEdit.setText(code);
			}
		}
	}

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
		rememberCheckBox.setOnCheckedChangeListener(new LoginActivity$2(this));
		autoLoginCheckBox.setOnCheckedChangeListener(new LoginActivity$3(this));
		loginButton.setOnClickListener(new LoginActivity$4(this));
		dropdownArrow.setOnClickListener(new LoginActivity$5(this));
	}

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

		Map params = new HashMap();
		params.put("LoginName", loginName);
		params.put("PassWord", passWord);

		params.put("Key", ManbuConfig.KEY);

		if (isNetworkAvailable()) {
			showLoading(R.string.login_loading_text);
			apiRequester.execute(Api.Login, new LoginActivity$6(this, params), null);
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
		initViews();
		bindListeners();
		initData();
	}

	@Override
	protected void onStop() {
		super.onStop();

		accountHistory.close();
	}

	// Builds the drop-down list of up to five recent user names
	void showAccountPopup(String[] users) {


		accountNames = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < users.length; i++) {

			if (i < 5) {

				dropdownData = new HashMap<String, Object>();
				dropdownData.put("name", users[i]);
				dropdownData.put("drawable", R.drawable.delete_item);
				accountNames.add(dropdownData);
			}
		}


		String[] from = {"name", "drawable"};
		int[] to = {R.id.usernamehistory, R.id.iv_deluser};
		accountAdapter = new LoginActivity$Login_Adapter(this, LoginActivity.this,
				accountNames, R.layout.delete_user_popup, from, to);

		ListView lv = new ListView(LoginActivity.this);
		lv.setAdapter(accountAdapter);
		accountAdapter.notifyDataSetChanged();
		accountPopup = new PopupWindow(lv, (userNameEdit.getWidth()), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		accountPopup.setFocusable(true);
		accountPopup.setOutsideTouchable(true);
		accountPopup.setBackgroundDrawable(getResources().getDrawable(
				2131296301));
	}

	@Override
	public void onBackPressed() {

		finish();
	}

    public static boolean skipAutoLogin = false;
}
