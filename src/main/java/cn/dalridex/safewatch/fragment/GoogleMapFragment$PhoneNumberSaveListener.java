/*
 * Saves a phone number typed into the fragment's input popup to the current device. The save
 * button's tag picks a slot in phoneNumbers. Slot 3 goes through the listen-number API, which
 * sends only that number. Every other tag goes through the many-phone-config API, which sends all
 * four slots together. Each ApiAction writes dialNumber into its slot during the request step. On
 * reply it shows the server result or a failure toast, queries device details again on success,
 * and closes the popup in both cases.
 */
package cn.dalridex.safewatch.fragment;

import android.view.View;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.ReturnValue;

import java.util.HashMap;
import java.util.Map;

class GoogleMapFragment$PhoneNumberSaveListener
  implements View.OnClickListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$PhoneNumberSaveListener(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    this.fragment.dialNumber = this.fragment.inputEdit.getText().toString();
    // Keeps dialNumber non-null, so at worst an empty string is written into the slot and sent as
    // the parameter.
    this.fragment.dialNumber = (this.fragment.dialNumber == null ? "" : this.fragment.dialNumber);
    // The field is cleared before the request is issued; from here the typed value lives only in
    // dialNumber.
    this.fragment.inputEdit.setText("");
    // Index 3 is the listen number, which has its own API.
    if ((Integer)this.fragment.inputOkButton.getTag() == 3)
    {
      this.fragment.apiRequester.execute(Api.SHX520SetListenNo, new SaveListenNumberAction(this), null);
      return;
    }
    // Every tag other than 3 lands here; the tag is read again inside the request to choose which
    // slot to overwrite.
    this.fragment.apiRequester.execute(Api.SHX520SetManyPhoneConfig, new SavePhoneNumbersAction(this), null);
  }

  static class SaveListenNumberAction extends ApiAction
  {
    final GoogleMapFragment$PhoneNumberSaveListener owner;

    SaveListenNumberAction(GoogleMapFragment$PhoneNumberSaveListener owner)
    {
      this.owner = owner;
    }

    @Override
    public Object request(int api)
    {
      return requestListenNo(api);
    }

    public String requestListenNo(int api)
    {
      Map params = new HashMap<>();
      // The slot is updated before the call, so the fragment's copy holds the new number even when
      // the request then fails.
      this.owner.fragment.phoneNumbers[3] = this.owner.fragment.dialNumber;
      params.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
      params.put("ListenNo", this.owner.fragment.phoneNumbers[3]);
      return this.owner.fragment.webService.callWithMap(Api.getApi(api), params, String.class, this.owner.fragment.activity);
    }

    @Override
    public void response(ReturnValue value)
    {
      if (value.isSuccess)
      {
        ToastUtil.show(this.owner.fragment.activity, value.result.toString());
        this.owner.fragment.queryDeviceDetail();
      }
      else
      {
        ToastUtil.show(this.owner.fragment.activity, R.string.operation_failed);
      }
      // Dismissed after both outcomes, so the popup does not stay open once a reply arrives.
      this.owner.fragment.inputPopup.dismiss();
    }
  }

  static class SavePhoneNumbersAction extends ApiAction
  {
    final GoogleMapFragment$PhoneNumberSaveListener owner;

    SavePhoneNumbersAction(GoogleMapFragment$PhoneNumberSaveListener owner)
    {
      this.owner = owner;
    }

    @Override
    public Object request(int api)
    {
      return requestManyPhoneConfig(api);
    }

    public String requestManyPhoneConfig(int api)
    {
      Map params = new HashMap<>();
      // The tag is read at request time, not at click time. For example, a tag of 1 stores the
      // number in phoneNumbers[1], which is sent as ButtonNo2.
      int slot = (Integer)this.owner.fragment.inputOkButton.getTag();
      this.owner.fragment.phoneNumbers[slot] = this.owner.fragment.dialNumber;
      params.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
      // All four slots are sent on every save, so untouched slots resend their current values.
      // Slot 0 maps to ButtonNo1, 1 to ButtonNo2, 2 to SOSNo and 3 to ListenNo.
      params.put("ButtonNo1", this.owner.fragment.phoneNumbers[0]);
      params.put("ButtonNo2", this.owner.fragment.phoneNumbers[1]);
      params.put("SOSNo", this.owner.fragment.phoneNumbers[2]);
      params.put("ListenNo", this.owner.fragment.phoneNumbers[3]);
      return this.owner.fragment.webService.callWithMap(Api.getApi(api), params, String.class, this.owner.fragment.activity);
    }

    @Override
    public void response(ReturnValue value)
    {
      if (value.isSuccess)
      {
        ToastUtil.show(this.owner.fragment.activity, value.result.toString());
        this.owner.fragment.queryDeviceDetail();
      }
      else
      {
        ToastUtil.show(this.owner.fragment.activity, R.string.operation_failed);
      }
      this.owner.fragment.inputPopup.dismiss();
    }
  }
}
