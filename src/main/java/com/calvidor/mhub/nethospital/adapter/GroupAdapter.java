/*
 * Grid adapter for the album folders, where each cell shows the folder's cover thumbnail, its name
 * and its picture count. getView binds text at once and asks the nested ThumbLoader for the cover.
 * On a cache miss the cell shows a placeholder while ThumbLoader decodes a scaled-down copy on a
 * worker thread. It then posts back to the main thread, caches the bitmap, and finds the cell
 * again through the ImageView whose tag equals the path. ThumbLoader is shared code that
 * ChildAdapter also instantiates, each adapter with its own instance.
 */
package com.calvidor.mhub.nethospital.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.bean.ImageBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 相册目录的网格(CaseGroupActivity): 每格显示目录的封面图片、目录名和图片数量.
 * 封面缩略图在后台线程读取, 读完后按路径(ImageView的tag)在GridView中找到对应的格子显示.
 */
public class GroupAdapter extends BaseAdapter {

    private Context mContext;
    private List<ImageBean> list;
    private GridView mGridView;
    private LayoutInflater mInflater;
    /**
     * One loader per adapter, so the cache and threads last as long as this adapter.
     */
    private ThumbLoader mLoader;

    public GroupAdapter(Context context, List<ImageBean> list, GridView mGridView) {
        this.mContext = context;
        this.list = (list != null) ? list : new ArrayList<ImageBean>();
        this.mGridView = mGridView;
        this.mInflater = LayoutInflater.from(context);
        this.mLoader = new ThumbLoader();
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
        ImageBean mImageBean = list.get(position);
        // May be null, in which case load returns null and the cell keeps the placeholder.
        String path = mImageBean.getTopImagePath();
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.grid_group_item, parent, false);
            viewHolder.mImageView = convertView.findViewById(R.id.group_image);
            viewHolder.mTextViewTitle = convertView.findViewById(R.id.group_title);
            viewHolder.mTextViewCounts = convertView.findViewById(R.id.group_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.mTextViewTitle.setText(mImageBean.getFolderName());
        // The count is converted to text explicitly, because setText with a bare int would be
        // taken as a string resource id.
        viewHolder.mTextViewCounts.setText(Integer.toString(mImageBean.getImageCounts()));
        // 给ImageView设置路径作为tag, 后台读完后按tag找到它
        viewHolder.mImageView.setTag(path);

        // A cache hit is shown at once. Otherwise the placeholder stays until the background load
        // replaces it through the tag.
        Bitmap bitmap = mLoader.load(path, mGridView);
        if (bitmap != null) {
            viewHolder.mImageView.setImageBitmap(bitmap);
        } else {
            viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
        }
        return convertView;
    }

    public static class ViewHolder {
        public ImageView mImageView;
        public TextView mTextViewTitle;
        public TextView mTextViewCounts;
    }

    /**
     * 缩略图加载: 内存缓存(LruCache) + 后台线程读取(按比例缩小).
     * 读完后在主线程中按tag(图片路径)在GridView中找ImageView并显示; 格子已经滚出屏幕时只放入缓存.
     * ChildAdapter也使用.
     */
    static final class ThumbLoader {
        /** 缩略图的边长上限(像素) */
        private static final int THUMB_SIZE = 200;

        /**
         * Keyed by file path, with sizes counted in KB against the budget computed in the
         * constructor.
         */
        private final LruCache<String, Bitmap> mMemoryCache;
        private final ThreadPoolExecutor mExecutor;
        /**
         * Results are posted here so that the cache update, the mLoading bookkeeping and the view
         * changes run on the main thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Paths with a decode queued or running, so scrolling back and forth does not queue the
         * same file twice.
         */
        private final Set<String> mLoading = new HashSet<String>();

        ThumbLoader() {
            // 用最大内存的1/8做缓存(KB)
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            // For example, a 64 MB heap limit gives 65536 KB / 8 = 8192 KB of thumbnails.
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The size in KB, with a floor of 1 so that even a tiny bitmap counts toward
                    // the budget.
                    return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
                }
            };
            // Two fixed workers with an unbounded FIFO queue, so requests beyond two wait in order
            // instead of being rejected.
            mExecutor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r, "ThumbLoader");
                            // Daemon threads do not keep the process alive.
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
            // Together with the 30-second keep-alive, this lets both workers exit when the grid
            // goes idle.
            mExecutor.allowCoreThreadTimeOut(true);
        }

        /**
         * 取缩略图: 已缓存时直接返回; 否则返回null, 并在后台读取, 读完显示到gridView中tag为path的ImageView.
         */
        Bitmap load(final String path, final GridView gridView) {
            // A folder or picture without a path never starts a decode.
            if (path == null) {
                return null;
            }
            Bitmap bitmap = mMemoryCache.get(path);
            if (bitmap != null) {
                return bitmap;
            }
            // add returns false when the path is already pending. The caller then gets null and
            // the pending load will update the tagged view.
            if (!mLoading.add(path)) {
                return null;
            }
            // The file is decoded off the main thread, and the result is handed back through
            // mHandler.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap result = decodeThumbnail(path, THUMB_SIZE);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared even on failure, so a later getView for the same path can
                            // try again.
                            mLoading.remove(path);
                            if (result == null) {
                                return;
                            }
                            mMemoryCache.put(path, result);
                            // If the cell scrolled away or was rebound to another path, no view
                            // carries this tag and the bitmap only goes into the cache for the
                            // next bind.
                            if (gridView != null) {
                                View view = gridView.findViewWithTag(path);
                                if (view instanceof ImageView) {
                                    ((ImageView) view).setImageBitmap(result);
                                }
                            }
                        }
                    });
                }
            });
            return null;
        }

        /**
         * 按比例缩小读取图片, 使短边不小于size的最小缩小倍数(2的幂).
         */
        static Bitmap decodeThumbnail(String path, int size) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // If the bounds cannot be read, the sizes are not positive and the loop below is
                // skipped.
                int shortSide = Math.min(options.outWidth, options.outHeight);
                int inSampleSize = 1;
                // Halve while the result would still have a short side of at least size. For
                // example, a 1000x3000 image with size 200 gives 500 and 250 (both at least 200),
                // then 125, so inSampleSize ends at 4, about 250x750.
                while (shortSide > 0 && shortSide / (inSampleSize * 2) >= size) {
                    inSampleSize *= 2;
                }
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }
    }
}
