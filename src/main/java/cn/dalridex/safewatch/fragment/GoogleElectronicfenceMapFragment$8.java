package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.ReturnValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts a call as successful only when the base check passes and the response is exactly "0".
 */
class GoogleElectronicfenceMapFragment$8 extends ApiAction {
    GoogleElectronicfenceMapFragment fragment;

    @Override
    public boolean isSuccessed(Object result) {
        return this.isZeroResult((String) result);
    }

    @Override
    public Object request(int api) {
        return this.requestBySerialnumber(api);
    }

    /**
     * Sends the current device's serial number, so CurDevice must be non-null.
     */
    public String requestBySerialnumber(int api) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
        return this.fragment.webService.callWithMap(Api.getApi(api), values, String.class, this.fragment.activity);
    }

    /**
     * A null response shows an extra message before the common failure message.
     */
    @Override
    public void response(ReturnValue value) {
        String response = (String) value.result;
        if (value.isSuccess) {
            ToastUtil.show(this.fragment.activity, 2131230904);
        } else if (response == null) {
            ToastUtil.show(this.fragment.activity, 2131231027);
            ToastUtil.show(this.fragment.activity, 2131230905);
        } else {
            ToastUtil.show(this.fragment.activity, 2131230905);
        }
    }

    public boolean isZeroResult(String response) {
        return super.isSuccessed(response) && "0".equals(response);
    }
}
