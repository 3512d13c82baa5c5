/*
 * Grid adapter for the pictures in one album folder, where each cell shows a thumbnail and a check
 * box and several pictures can be selected. getView binds a recycled or new cell to a path and
 * restores its checked state from mSelectMap. The click listeners are attached once per inflated
 * cell and act on whatever path the cell's holder currently has. Selections live in an
 * insertion-ordered map, so getSelectItems returns paths in the order they were first picked.
 * Thumbnails come from this adapter's own ThumbLoader and are filled in asynchronously by path
 * tag.
 */
package com.calvidor.mhub.nethospital.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.calvidor.mhub.nethospital.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 一个相册目录中的图片网格(ShowImageActivity): 每格显示缩略图和复选框, 可以多选.
 * 点图片或复选框都切换选中状态; 选中的图片按选择的先后顺序取出上传.
 */
public class ChildAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> list;
    private GridView mGridView;
    private LayoutInflater mInflater;
    /**
     * A separate ThumbLoader instance, so this grid has its own memory cache and worker threads,
     * apart from GroupAdapter's.
     */
    private GroupAdapter.ThumbLoader mLoader;

    /** 选中的图片路径(按选择顺序) */
    private LinkedHashMap<String, Boolean> mSelectMap = new LinkedHashMap<String, Boolean>();

    /**
     * A non-null list is stored as given, not copied, so remove also takes the path out of the
     * caller's list.
     */
    public ChildAdapter(Context context, List<String> list, GridView mGridView) {
        this.mContext = context;
        this.list = (list != null) ? list : new ArrayList<String>();
        this.mGridView = mGridView;
        this.mInflater = LayoutInflater.from(context);
        this.mLoader = new GroupAdapter.ThumbLoader();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        String path = list.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_child_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mImageView = convertView.findViewById(R.id.child_image);
            viewHolder.mCheckBox = convertView.findViewById(R.id.child_checkbox);
            convertView.setTag(viewHolder);

            // 复选框: 按复选框的新状态选中/取消
            viewHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A CheckBox has already flipped its state by the time its click listener
                    // runs, so isChecked is the new state.
                    setSelected(viewHolder.path, viewHolder.mCheckBox.isChecked());
                }
            });
            // 图片: 切换复选框
            viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the picture has to flip the check box by hand before the new state
                    // is recorded.
                    viewHolder.mCheckBox.toggle();
                    setSelected(viewHolder.path, viewHolder.mCheckBox.isChecked());
                }
            });
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Recycled cells keep their listeners, so updating the holder's path makes later clicks
        // act on the picture now shown.
        viewHolder.path = path;
        // Set on every bind, because a recycled check box still shows the previous picture's
        // state.
        viewHolder.mCheckBox.setChecked(mSelectMap.containsKey(path));

        // 给ImageView设置路径作为tag, 后台读完后按tag找到它
        viewHolder.mImageView.setTag(path);
        Bitmap bitmap = mLoader.load(path, mGridView);
        if (bitmap != null) {
            viewHolder.mImageView.setImageBitmap(bitmap);
        } else {
            viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
        }
        return convertView;
    }

    /**
     * Re-putting a key that is already selected keeps its original place. For example, select A
     * then B, deselect A and select A again, and the order becomes B, A.
     */
    private void setSelected(String path, boolean selected) {
        if (path == null) {
            return;
        }
        if (selected) {
            mSelectMap.put(path, Boolean.TRUE);
        } else {
            mSelectMap.remove(path);
        }
    }

    /**
     * 选中的图片路径(按选择顺序), 返回新的列表, 调用者取出不影响选中状态.
     */
    public LinkedList<String> getSelectItems() {
        // Copying the keys means the caller can consume the list without changing the selection.
        return new LinkedList<String>(mSelectMap.keySet());
    }

    /**
     * 从网格中去掉一张图片(已上传)
     */
    public void remove(String path) {
        // Dropping the path from the selection as well keeps getSelectItems from returning a
        // picture no longer in the grid.
        list.remove(path);
        mSelectMap.remove(path);
        notifyDataSetChanged();
    }

    /**
     * 清除所有选中状态
     */
    public void clearSelectMap() {
        mSelectMap.clear();
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public ImageView mImageView;
        public CheckBox mCheckBox;
        /** 当前显示的图片路径 */
        String path;
    }
}
