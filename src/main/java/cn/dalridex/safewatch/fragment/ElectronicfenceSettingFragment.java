/*
 * Both buttons hand a GeographyAction to apiRequester. The action holds the geography the watch
 * should have afterwards, which is the edited one for save and null for delete, and writes it to
 * ManbuConfig only when the server answers "0". Both requests read the fragment's geography field,
 * so save sends the renamed object and delete sends its id.
 */
package cn.dalridex.safewatch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.callback.FragmentCallback;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.Device_Geography;
import cn.dalridex.safewatch.entity.ReturnValue;

import java.util.HashMap;
import java.util.Map;

/**
 * 电子围栏设置：给围栏（参数 "geography"）起名并保存（SaveOrUpdateGeography），或删除（DeleteGeography），
 * 成功后回到来的页面（参数 "ComeFrom"）。保存后它就是手表的围栏（ManbuConfig.CurGeography），删除后没有围栏。
 */
public class ElectronicfenceSettingFragment extends BaseFragment {
	Device_Geography geography;
	Class<?> comeFrom;
	EditText nameEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both arguments must be present. A missing geography makes getName below throw, while a
		// missing ComeFrom only fails in goBack, where the error is logged.
		geography = (Device_Geography) getArguments().getSerializable("geography");
		comeFrom = (Class<?>) getArguments().getSerializable("ComeFrom");
		rootView = inflater.inflate(R.layout.fragment_electronicfence_setting, container, false);
		nameEdit = (EditText) rootView.findViewById(R.id.electronicfence_setting_name);
		nameEdit.setText(geography.getName());
		rootView.findViewById(R.id.electronicfence_setting_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed name is written into the geography before the request, so a failed
				// save still leaves the new name on this in-memory object.
				geography.setName(nameEdit.getText().toString().trim());
				apiRequester.execute(Api.SaveOrUpdateGeography, new GeographyAction(geography), null);
			}
		});
		rootView.findViewById(R.id.electronicfence_setting_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete passes null as stored, so a successful delete clears
				// ManbuConfig.CurGeography.
				apiRequester.execute(Api.DeleteGeography, new GeographyAction(null), null);
			}
		});
		return rootView;
	}

	/** 保存或删除围栏，服务器回 "0" 为成功；stored 是之后手表的围栏（删除时为 null） **/
	class GeographyAction extends ApiAction<String> {
		final Device_Geography stored;

		GeographyAction(Device_Geography stored) {
			this.stored = stored;
		}

		@Override
		public String request(int api) {
			// Any api value other than SaveOrUpdateGeography takes the delete path, which sends
			// only the id as GeographyId.
			if (api == Api.SaveOrUpdateGeography) {
				return webService.callService(Api.getApi(api), "geography", geography, String.class, activity);
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("GeographyId", geography.get_id());
			return webService.callWithMap(Api.getApi(api), params, String.class, activity);
		}

		@Override
		public boolean isSuccessed(String result) {
			// Only the exact string "0" counts as success; null and every other reply fail.
			return "0".equals(result);
		}

		@Override
		public void response(ReturnValue ret) {
			if (!ret.isSuccess) {
				ToastUtil.show(activity, R.string.command_failed);
				return;
			}
			// This is reached only on success, so a failed save or delete leaves the stored fence
			// as it was and keeps this page open.
			ManbuConfig.CurGeography = stored;
			ToastUtil.show(activity, R.string.command_succeeded);
			goBack();
		}
	}

	/** 回到来的页面 **/
	void goBack() {
		// comeFrom must be a BaseFragment with a no-argument constructor, and the host must
		// implement FragmentCallback; otherwise the exception is logged and the page stays.
		try {
			((FragmentCallback) activity).addFragment(R.id.layout_fragment_listitem,
					(BaseFragment) comeFrom.newInstance(), null);
		} catch (Exception e) {
			logger.error("goBack()", e);
		}
	}
}
