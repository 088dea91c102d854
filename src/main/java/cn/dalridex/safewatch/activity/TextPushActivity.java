/*
 * Sends a text message to the current device. send checks that the input is not empty, then runs
 * an API request through apiRequester. Its request step posts the device serial number and the
 * text, and its response step shows the returned result and clears the input on success.
 */
package cn.dalridex.safewatch.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.ReturnValue;

import java.util.HashMap;
import java.util.Map;

/**
 * 文字信息推送界面
 */
public class TextPushActivity extends BaseActivity {

	private ImageButton backButton;
	EditText inputText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_push);

		initViews();
		bindListeners();
	}

	public void send(View v) {
		// The text is captured as final so the anonymous ApiAction can read it.
		final String text = inputText.getText().toString();

		// Empty text stops here with a toast, and no request is made.
		if (TextUtils.isEmpty(text)) {
			ToastUtil.show(context, R.string.text_cannot_be_empty);
			return;
		}

		apiRequester.execute(Api.SHX520SendTextMsg, new ApiAction() {

			@Override
			public Object request(int id) {
				return buildRequest(id);
			}

			public String buildRequest(int id) {
				Map map = new HashMap();
				map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
				map.put("text", text);
				return webService.callWithMap(Api.getApi(id), map, String.class, context);
			}

			@Override
			public void response(ReturnValue returnValue) {

				// On failure nothing is shown here and the typed text is kept.
				if (returnValue.isSuccess) {
					ToastUtil.show(context, returnValue.result.toString());
					inputText.setText("");
				}
			}
		}, null);
	}

	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.backButton);
		inputText = (EditText) findViewById(R.id.text_input);
	}

	protected void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
