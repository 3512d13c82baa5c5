/*
 * Shows a list of message entries, each with a time, content text and an optional link line. The
 * link line appears only when the entry's desinfo is non-empty. Tapping it opens WebviewActivity
 * with desinfo passed as the "url" extra.
 */
package com.calvidor.mhub.nethospital.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.message.ItiemMessageActivity;
import com.calvidor.mhub.nethospital.view.WebviewActivity;

import java.util.List;

public class MsgItemAdapter extends BaseAdapter
{
	private List<ItiemMessageActivity.MsgItemData> listMsgItem;
	private Context mContext;

	public MsgItemAdapter(Context context, List<ItiemMessageActivity.MsgItemData> listData)
	{
		this.listMsgItem = listData;
		this.mContext = context;

	}

	@Override
	public int getCount()
	{
		//listMsgItem不能为空
		return listMsgItem.size();
	}

	@Override
	public Object getItem(int position)
	{

		return listMsgItem.get(position);
	}

	@Override
	public long getItemId(int position)
	{

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		ViewHolder mView = null;
		if (convertView == null)
		{
			mView = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.page_messagebase, null);
			mView.tv_time = convertView.findViewById(R.id.tv_time);
			mView.tv_contextMessage = convertView.findViewById(R.id.tv_contentMessage);
			mView.tv_desifno = convertView.findViewById(R.id.tv_desifno);
			convertView.setTag(mView);
		}
		else
		{
			mView = (ViewHolder) convertView.getTag();
		}
		// The link line displays LinkText, but whether it is visible, and where it leads, both
		// depend on desinfo.
		mView.tv_time.setText(listMsgItem.get(position).time);
		mView.tv_contextMessage.setText(listMsgItem.get(position).context);
		mView.tv_desifno.setText(listMsgItem.get(position).LinkText);
		// A null desinfo would throw here, so entries must carry at least an empty string.
		if (listMsgItem.get(position).desinfo.equals(""))
		{
			mView.tv_desifno.setVisibility(View.GONE);
		}
		else
		{
			mView.tv_desifno.setVisibility(View.VISIBLE);
		}
		// The listener is set again on every bind, so a recycled row opens the URL of its current
		// position instead of the one it showed before.
		mView.tv_desifno.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, WebviewActivity.class);
				intent.putExtra("url", listMsgItem.get(position).desinfo);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	public class ViewHolder
	{
		TextView tv_time = null;
		TextView tv_contextMessage = null;
		TextView tv_desifno = null;
	}

}
