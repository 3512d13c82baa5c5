/*
 * Lists hospitals by name and marks the row whose hospital ID equals hospitalId with a bound-label
 * text. The caller passes the list and sets hospitalId, and getView checks each row against it on
 * every redraw, so setHospitalId followed by notifyDataSetChanged moves the mark.
 */
package com.calvidor.mhub.nethospital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;

import java.util.List;

public class HospitalInfoAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<HospitalInfo> listhospital = null;
    private HospitalInfo mHospitalInfo = null;
    /**
     * Stays 0 until setHospitalId is called, so before then only a hospital whose ID is 0 gets the
     * label.
     */
    private int hospitalId;

    public int getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(int hospitalId) {
        this.hospitalId = hospitalId;
    }

    public HospitalInfoAdapter(Context context, List<HospitalInfo> listitem) {

        mContext = context;
        listhospital = listitem;
    }

    @Override
    public int getCount() {

        return listhospital.size();
    }

    @Override
    public Object getItem(int position) {

        return listhospital.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // An empty list gives a null row view rather than an index error from get.
        if (listhospital.size() == 0)
            return null;

        mHospitalInfo = listhospital.get(position);

        ViewHolder mView;

        if (convertView == null) {

            mView = new ViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.page_choosehealthcare_listitem, null);

            mView.item_hospitaltitle = convertView.findViewById(R.id.choosehealthcare_page_item_title);
            mView.item_binding = convertView.findViewById(R.id.tv_binding);
            convertView.setTag(mView);

        } else {

            mView = (ViewHolder) convertView.getTag();

        }

        //设置标题和内容
        mView.item_hospitaltitle.setText(mHospitalInfo.getHospitalName());

        // Both branches set visibility and text, so a recycled row never keeps the label of the
        // hospital it showed before.
        if (mHospitalInfo.getHospitalID() == hospitalId) {

            mView.item_binding.setVisibility(View.VISIBLE);
            mView.item_binding.setText(mContext.getString(R.string.choosehealthcare_page_bindtext));

        } else {

            mView.item_binding.setVisibility(View.GONE);
            mView.item_binding.setText("");
        }

        return convertView;
    }

    public static class ViewHolder {

        TextView item_hospitaltitle;  //医院标题

        TextView item_binding; //绑定提示

    }
}
