/*
 * Turns the wheel picker's "date time" text into zero-padded form and writes it to timeText. Every
 * dash-separated date field and colon-separated time field from 0 to 9 gets a leading zero, so a
 * time part "8:5" becomes "08:05".
 */
package cn.dalridex.safewatch.fragment;

import android.content.DialogInterface;
import android.widget.EditText;

import cn.dalridex.safewatch.view.date.WheelMain;

class GoogleMapFragment$DateTimePickedListener
  implements DialogInterface.OnClickListener
{
  final GoogleMapFragment fragment;
  private final WheelMain wheelMain;
  private final EditText timeText;

  GoogleMapFragment$DateTimePickedListener(GoogleMapFragment fragment, WheelMain wheelMain, EditText timeText)
  {
    this.fragment = fragment;
    this.wheelMain = wheelMain;
    this.timeText = timeText;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // getTime must return a space between the date and the time and only numeric fields; otherwise
    // the array index or Integer.valueOf throws.
    String[] dateTimeParts = this.wheelMain.getTime().split(" ");
    String[] dateParts = dateTimeParts[0].split("-");
    String[] timeParts = dateTimeParts[1].split(":");
    String dateText = "";
    // pad every date field to two digits
    for (int i = 0; i < dateParts.length; i++)
    {
      int value = Integer.valueOf(dateParts[i]);
      dateParts[i] = ((value >= 0) && (value <= 9)) ? "0" + value : String.valueOf(value);
      dateText = dateText + dateParts[i] + "-";
    }
    // Drops the trailing dash and adds the space that comes before the time fields.
    String dateTimeText = dateText.substring(0, -1 + dateText.length()) + " ";
    // pad every time field to two digits
    for (int k = 0; k < timeParts.length; k++)
    {
      int value = Integer.valueOf(timeParts[k]);
      timeParts[k] = ((value >= 0) && (value <= 9)) ? "0" + value : String.valueOf(value);
      dateTimeText = dateTimeText + timeParts[k] + ":";
    }
    this.timeText.setText(dateTimeText.substring(0, -1 + dateTimeText.length()));
  }
}
