package cn.dalridex.safewatch.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dalridex.safewatch.R;

import java.util.HashMap;
import java.util.List;

public class LoginActivity$Login_Adapter
  extends SimpleAdapter
{
  final LoginActivity activity;
  private Context context;
  private List<HashMap<String, Object>> items;
  
  public LoginActivity$Login_Adapter(LoginActivity activity, Context context, List items, int resource, String[] from, int[] to)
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
    return Integer.valueOf(position);
  }
  
  public long getItemId(int id)
  {
    return id;
  }
  
  public View getView(int position, View convertView, ViewGroup parent)
  {
    System.out.println(position);
    LoginActivity$ViewHolder viewHolder;
    if (convertView == null)
    {
      viewHolder = new LoginActivity$ViewHolder(activity);
      convertView = LayoutInflater.from(this.context).inflate(R.layout.delete_user_popup, null);
      viewHolder.deleteButton = ((ImageButton)convertView.findViewById(R.id.iv_deluser));
      viewHolder.nameView = ((TextView)convertView.findViewById(R.id.usernamehistory));
      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (LoginActivity$ViewHolder)convertView.getTag();
    }
    viewHolder.nameView.setText(this.items.get(position).get("name").toString());
    viewHolder.nameView.setOnClickListener(new LoginActivity$Login_Adapter$1(this, position));

    viewHolder.deleteButton.setOnClickListener(new LoginActivity$Login_Adapter$2(this, position));
    
    return convertView;
  }
}
