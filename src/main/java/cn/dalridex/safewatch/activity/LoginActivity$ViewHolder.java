package cn.dalridex.safewatch.activity;

import android.widget.ImageButton;
import android.widget.TextView;

class LoginActivity$ViewHolder
{
  final LoginActivity activity;
  ImageButton deleteButton;
  TextView nameView;
  
  LoginActivity$ViewHolder(LoginActivity activity)
  {
    this.activity = activity;
  }
}
