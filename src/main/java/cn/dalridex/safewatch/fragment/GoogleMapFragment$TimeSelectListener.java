/*
 * Sends a click to a time picker in whichever of two fragments built this listener; each
 * constructor sets exactly one of the two and leaves the other null.
 */
package cn.dalridex.safewatch.fragment;

import android.view.View;
import android.widget.EditText;

import cn.dalridex.safewatch.R;

class GoogleMapFragment$TimeSelectListener implements View.OnClickListener{

	final GoogleMapFragment fragment;
	final MapFragment mapFragment;
	GoogleMapFragment$TimeSelectListener(GoogleMapFragment fragment){
		this.fragment = fragment;
		this.mapFragment = null;
	}
	GoogleMapFragment$TimeSelectListener(MapFragment mapFragment){
		this.fragment = null;
		this.mapFragment = mapFragment;
	}
	@Override
	public void onClick(View v) {
		// A clicked EditText becomes the picker's target: the map fragment's picker if that one is
		// set, otherwise the other fragment's date-time picker.
		if(v instanceof EditText){
			EditText edit  = (EditText) v;
			if (mapFragment != null) {
				mapFragment.showTimePicker(edit);
				return;
			}
			fragment.showDateTimePicker(edit);
			return;
		}
		// The first two button ids use fragment and the last two use mapFragment; any other id
		// does nothing.
		switch(v.getId()){
			case R.id.button_start_time:{
				fragment.showDateTimePicker(fragment.startTimeEdit);
				break;
			}
			case R.id.button_end_time:{
				fragment.showDateTimePicker(fragment.endTimeEdit);
				break;
			}
			case R.id.route_start_time_set:{
				mapFragment.showTimePicker(mapFragment.startTimeInput);
				break;
			}
			case R.id.route_end_time_set:{
				mapFragment.showTimePicker(mapFragment.endTimeInput);
				break;
			}
		}
	}
}
