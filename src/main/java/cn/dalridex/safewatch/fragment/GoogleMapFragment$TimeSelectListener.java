package cn.dalridex.safewatch.fragment;

import android.view.View;
import android.widget.EditText;

import cn.dalridex.safewatch.R;

class GoogleMapFragment$TimeSelectListener implements View.OnClickListener{

	final GoogleMapFragment fragment;
	GoogleMapFragment$TimeSelectListener(GoogleMapFragment fragment){
		this.fragment = fragment;
	}
	@Override
	public void onClick(View v) {
		// Tapping a time field opens the picker for that field itself.
		if(v instanceof EditText){
			EditText edit  = (EditText) v;
			fragment.showDateTimePicker(edit);
			return;
		}
		// The buttons map to a fixed field; other ids do nothing.
		switch(v.getId()){
			case R.id.startTimeSeledtButton:{
				fragment.showDateTimePicker(fragment.startTimeEdit);
				break;
			}
			case R.id.endTimeSelectButton:{
				fragment.showDateTimePicker(fragment.endTimeEdit);
				break;
			}
		}
	}
}
