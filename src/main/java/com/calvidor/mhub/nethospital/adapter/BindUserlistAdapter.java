package com.calvidor.mhub.nethospital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;

import java.util.List;

/**
 * Lists bound accounts. Only the row whose index equals position can show the check icon.
 */
public class BindUserlistAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<UserLoadInfo> listUserLoadInfo = null;
    private UserLoadInfo userInfo = null;
    /**
     * -1 means no row is selected, because list indices start at 0.
     */
    private int position = -1;

    /**
     * <p>
     * 方法的用途: 构造函数，并进行初始化.
     *
     * @param context 上下文
     * @param listItem 返回值列表
     */
    public BindUserlistAdapter(Context context, List<UserLoadInfo> listItem) {

        mContext = context;
        listUserLoadInfo = listItem;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    /**
     * <p>
     * 方法的用途: 获取列表长度
     *
     * @return int 长度
     */
    @Override
    public int getCount() {

        return listUserLoadInfo.size();
    }

    /**
     * <p>
     * 方法的用途: 获取条件获取用户信息
     *
     * @param position 选择的列表位置
     * @return 该位置的用户信息
     */
    @Override
    public Object getItem(int position) {

        return listUserLoadInfo.get(position);
    }

    /**
     * <p>
     * 方法的用途: 返回列表位置
     *
     * @param position 选择的列表位置
     * @return int 位置
     */
    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * <p>
     * 方法的用途: 列表绘制方法
     *
     * @param position
     * @param convertView
     * @param parent
     * @return 列表项视图，列表为空时返回null
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // An empty list returns null. getCount is then 0, so the list does not normally ask for a
        // row.
        if (listUserLoadInfo.size() == 0)
            return null;

        userInfo = listUserLoadInfo.get(position);

        ViewHolder mView;

        if (convertView == null) {

            mView = new ViewHolder();

            // Inflated with a null parent, so layout params on the row layout's root are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.bingd_account_item, null);

            mView.item_Account = convertView.findViewById(R.id.tv_binditemaccount);
            mView.iv_choose = convertView.findViewById(R.id.iv_choose);
            convertView.setTag(mView);

        } else {

            mView = (ViewHolder) convertView.getTag();

        }

        //设置标题和内容
        mView.item_Account.setText("(" + userInfo.getFullName() + ")  " + userInfo.getAccount());

        // The selected row always shows the icon, however often it is redrawn. Every other row
        // always hides it, so recycled views carry no stale mark.
        if (position == getPosition()) {

            mView.iv_choose.setVisibility(View.VISIBLE);

        }else {

            mView.iv_choose.setVisibility(View.GONE);

        }

        return convertView;
    }

    /**
     * Cached in the row's tag so findViewById runs only when a row is first inflated.
     */
    public static class ViewHolder {

        TextView item_Account; //选择用户的名字

        ImageView iv_choose; //当前选择 标识

    }
}
