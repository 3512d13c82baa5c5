/*
 * Static helpers that the app's screens call directly: toasts that move themselves onto the main
 * thread, a page-visit recorder that writes through a content provider, date and token arithmetic
 * for hospital-site requests, system-state queries through platform services, image downscaling
 * and Base64 encoding for uploads, file naming and opening, and input validators. The only static
 * field that changes is the install-prompt dialog reference, which is set when the prompt is
 * created and cleared by its dismiss listener. pageRecordMethod and isOwnSite read the current
 * user and hospital from the ToolHelp singleton, and phoneUserId writes a user back into it, so
 * calling phoneUserId first changes the user ID that later page records carry.
 */
package com.calvidor.mhub.nethospital.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.account.PhoneNumberActivity;
import com.calvidor.mhub.nethospital.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.utils.IdCardHelper;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.view.CustomDialog;
import com.unionpay.UPPayAssistEx;

/**
 * 全局工具方法(全部为静态方法): 提示、页面访问统计、时间、网络与屏幕状态、图片与文件、校验等.
 */
public class Tools {
    private static final String TAG = LogConsts.TAG_PREFIX + "Tools";

    /** 页面访问记录插入的地址(PageMonitorManager), 插入后会通知NetHospitalMainActivity的监听者 */
    private static final String PAGEMONITOR_INSERT_URI = "content://com.NetHospital.MycContextProvider.Demo2/insert";

    /** 拍照、相册图片上传前压缩到的最大边长 */
    private static final int SMALL_BITMAP_WIDTH = 480;
    /**
     * The two limits are not tied to orientation: calculateInSampleSize compares the image's
     * shorter side with 480 and its longer side with 800.
     */
    private static final int SMALL_BITMAP_HEIGHT = 800;

    /** 录音文件存放目录(SD卡下) */
    private static final String AMR_FOLDER = "hosption_voice";

    /** 录音音量图片, 由小到大 */
    private static final int[] RECORD_IMAGES = {
            R.drawable.record_animate_01, R.drawable.record_animate_02, R.drawable.record_animate_03,
            R.drawable.record_animate_04, R.drawable.record_animate_05, R.drawable.record_animate_06,
            R.drawable.record_animate_07, R.drawable.record_animate_08, R.drawable.record_animate_09,
            R.drawable.record_animate_10, R.drawable.record_animate_11, R.drawable.record_animate_12,
            R.drawable.record_animate_13, R.drawable.record_animate_14 };

    /** MediaRecorder.getMaxAmplitude()的最大值 */
    private static final double MAX_AMPLITUDE = 32767.0;

    /** 银联插件安装提示框只弹一个 */
    private static Dialog uppayDialog = null;

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private Tools() {
    }

    // ================================ 提示 ================================

    /**
     * 自定义样式的Toast: 成功(page_toast)与失败(page_toast_error)两种样式.
     * 可以在任意线程调用(JS接口线程等), 非主线程时转到主线程显示.
     *
     * @param context
     * @param text 提示内容
     * @param isSuccess true 成功/提示样式, false 错误样式
     */
    public static void DisplayToast(final Context context, final String text, final boolean isSuccess) {
        // A null context drops the toast silently instead of throwing.
        if (context == null) {
            return;
        }
        // Off the main thread, the call posts a copy of itself to the main looper and returns at
        // once. The posted copy passes this check and inflates and shows the toast on the main
        // thread, so the caller never waits for it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DisplayToast(context, text, isSuccess);
                }
            });
            return;
        }
        View layout;
        TextView textView;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each layout names its text view with a different ID, so the ID has to change together
        // with the layout.
        if (isSuccess) {
            layout = inflater.inflate(R.layout.page_toast, null);
            textView = layout.findViewById(R.id.myToast);
        } else {
            layout = inflater.inflate(R.layout.page_toast_error, null);
            textView = layout.findViewById(R.id.myToast_error);
        }
        textView.setText(text);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * 普通Toast(无成功/失败样式), 可以在任意线程调用.
     */
    public static void displayToast(final Context context, final String text) {
        if (context == null) {
            return;
        }
        // Same hand-off to the main thread as DisplayToast; the message is shown with the
        // platform's default toast look.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    displayToast(context, text);
                }
            });
            return;
        }
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 录音时间太短的提示.
     */
    public static void showWarnToast(final Context context) {
        if (context == null) {
            return;
        }
        // Same hand-off to the main thread; the view is then built in code rather than inflated
        // from a layout.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showWarnToast(context);
                }
            });
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 20 dp converted to pixels with the screen density, e.g. 20 × 2.0 = 40 px of padding on a
        // density-2 screen.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.voice_to_short);
        layout.addView(imageView);

        TextView textView = new TextView(context);
        textView.setText("录音时间太短");
        textView.setGravity(Gravity.CENTER);
        layout.addView(textView);

        Toast toast = new Toast(context.getApplicationContext());
        // Centred with no offset, unlike the other two toasts, which keep the default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * 按录音音量(MediaRecorder最大振幅 0~32767)显示14级音量图片中的一张.
     */
    public static void setDialogImage(double amplitude, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Amplitude is clamped to 0..32767 first, so negative or out-of-range input still maps to
        // a valid image.
        double value = amplitude;
        if (value < 0) {
            value = 0;
        }
        if (value > MAX_AMPLITUDE) {
            value = MAX_AMPLITUDE;
        }
        // 开方使说话的常见音量(几百到一万)分布在中间几级
        int index = (int) (Math.sqrt(value / MAX_AMPLITUDE) * RECORD_IMAGES.length);
        // Index = floor(sqrt(value / 32767) × 14). For example, 8192 gives sqrt(0.25) × 14 = 7,
        // the eighth image. Only the exact maximum reaches 14 (sqrt(1) × 14), and this check pulls
        // it back to the last index, 13.
        if (index >= RECORD_IMAGES.length) {
            index = RECORD_IMAGES.length - 1;
        }
        imageView.setImageResource(RECORD_IMAGES[index]);
    }

    // ================================ 页面访问统计 ================================

    /**
     * 记录一次页面访问: 通过内容提供者插入tb_pagemonitorrecord,
     * 插入后NetHospitalMainActivity的监听者满20条时上传(20006).
     *
     * @param context
     * @param visitTime 进入页面的时间(毫秒)
     * @param leaveTime 离开页面的时间(毫秒)
     * @param title 页面标题, 可以为null
     * @param url 页面地址, 可以为null
     */
    public static void pageRecordMethod(Context context, long visitTime, long leaveTime, String title, String url) {
        // A null context records nothing.
        if (context == null) {
            return;
        }
        // Without a logged-in user, the user ID stays 0 and the phone number comes from the number
        // stored in ToolHelp. The hospital ID stays 0 when no hospital is selected.
        int userId = 0;
        int hospitalId = 0;
        String phoneNumber = null;
        UserInfo userInfo = ToolHelp.getInstance().getUserInfo();
        if (userInfo != null) {
            userId = userInfo.getiUserID();
            phoneNumber = userInfo.getStrXYSAccount();
        } else {
            phoneNumber = ToolHelp.getInstance().getPhoneNum();
        }
        if (ToolHelp.getInstance().getHospitalInfo() != null) {
            hospitalId = ToolHelp.getInstance().getHospitalInfo().getHospitalID();
        }
        // 停留时间(毫秒)
        long staytime = leaveTime - visitTime;
        // A leave time earlier than the visit time is stored as a stay of 0, e.g. visit 1000 and
        // leave 500 give 0 rather than -500.
        if (staytime < 0) {
            staytime = 0;
        }
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("hospitalID", hospitalId);
        values.put("phoneNumber", phoneNumber);
        values.put("url", url);
        values.put("pagetitle", title);
        values.put("visittime", visitTime);
        values.put("staytime", staytime);
        // Insert failures are logged and swallowed, so leaving a page never throws because of
        // statistics.
        try {
            context.getContentResolver().insert(Uri.parse(PAGEMONITOR_INSERT_URI), values);
            Logger.i(TAG, "页面访问记录: " + title + " " + url + " 停留" + staytime + "ms");
        } catch (Exception e) {
            Logcat.e(TAG, "页面访问记录插入失败", e);
        }
    }

    // ================================ 时间 ================================

    /**
     * 当前时间, 格式 yyyy-MM-dd HH:mm:ss (与Util.formatDate相同).
     */
    public static String getSendTime() {
        return Util.formatDate(new Date());
    }

    /**
     * 两个时间字符串(yyyy-MM-dd HH:mm:ss)之差, 单位毫秒(end - start); 无法解析时返回0.
     */
    public static long getTimeSimpleDate(String startTime, String endTime) {
        // If Util.parseDate returns null for either side, the result is 0, the same as for two
        // equal times. A start later than the end gives a negative result, e.g. 10:00:05 to
        // 10:00:00 is -5000.
        Date start = Util.parseDate(startTime);
        Date end = Util.parseDate(endTime);
        if (start == null || end == null) {
            return 0;
        }
        return end.getTime() - start.getTime();
    }

    // ================================ 网络请求 ================================

    /**
     * 医院站点请求(WebPacket.token)用的令牌: 由用户ID算出, 站点以同样的算法校验
     * ("NetHospital.Token:" 加用户ID的CRC32); 未绑定的用户ID为0.
     */
    public static long getToken(int userId) {
        // The input is the fixed prefix plus the decimal user ID, encoded with the platform's
        // default charset. getValue returns the unsigned 32-bit checksum in a long (0 to
        // 4294967295). User ID 0 always yields the same token, so every unbound user sends an
        // identical value.
        CRC32 crc = new CRC32();
        crc.update(("NetHospital.Token:" + userId).getBytes());
        return crc.getValue();
    }

    /**
     * 当前手机号保存的第一个用户成为当前用户(ToolHelp), 返回其用户ID, 用来算getToken的令牌;
     * 该手机号没有保存用户时返回未绑定的用户ID 0.
     */
    public static int phoneUserId(UserInfoManager usermanager) {
        // Looks up users by the phone number held in ToolHelp. Only the first entry is used, and
        // as a side effect it replaces the user stored in ToolHelp.
        List<UserInfo> listuser = usermanager.getUserInfo(ToolHelp.getInstance().getPhoneNum(), 1);
        if (listuser.size() == 0) {
            return 0;
        }
        ToolHelp.getInstance().setUserInfo(listuser.get(0));
        return listuser.get(0).getiUserID();
    }

    /**
     * 网络是否可用(同WebUseTermsActivity.isNetworkConnected).
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context, no active network, or an active network that reports it is unavailable
        // all give false.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 是否本应用自己的站点: 协议和主机(含端口)与平台地址WEB_ADDRESS或当前医院的站点MobileSiteUrl相同.
     * 带JS桥的WebView只加载这些地址, 也只许这些页面定位; 其他地址由openInSystem交给系统.
     */
    public static boolean isOwnSite(String url) {
        // A null url parses as an empty URI with a null authority and null scheme, so it matches
        // neither site. A null MobileSiteUrl, when no hospital is selected, is skipped the same
        // way.
        Uri uri = Uri.parse(url == null ? "" : url);
        String site = ToolHelp.getInstance().getHospitalInfo() == null ? null
                : ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
        for (String own : new String[] { NethospitalConsts.WEB_ADDRESS, site }) {
            Uri ownUri = Uri.parse(own == null ? "" : own);
            if (ownUri.getAuthority() != null && ownUri.getAuthority().equalsIgnoreCase(uri.getAuthority())
                    && ownUri.getScheme().equalsIgnoreCase(uri.getScheme())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 交给系统打开(浏览器、拨号、邮件等应用), 不在本应用的WebView内加载.
     */
    public static void openInSystem(Context context, String url) {
        // If no installed app handles the URI, the stack trace is printed and the user sees
        // nothing.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // ================================ 系统状态 ================================

    /**
     * 屏幕是否亮着.
     */
    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(Context context) {
        // A missing PowerManager counts as screen off.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isScreenOn();
    }

    /**
     * 是否处于锁屏界面.
     */
    @SuppressWarnings("deprecation")
    public static boolean isScreenLock(Context context) {
        // A missing KeyguardManager counts as not locked.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.inKeyguardRestrictedInputMode();
    }

    /**
     * 本应用是否在后台(进程不在前台).
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return true;
        }
        // Any failure to find this app's process counts as background: no service, no process
        // list, or no entry whose name equals the package name. Processes whose names differ from
        // the package name are never considered.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (packageName.equals(process.processName)) {
                // Only IMPORTANCE_FOREGROUND counts as foreground; visible or service importance
                // levels return true.
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }

    /**
     * 指定类名的服务是否在运行.
     *
     * @param className 服务的完整类名
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || className == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for as many running services as the platform will report.
        // Matching is on the full service class name, across all packages.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service != null && className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 老版本的网络医院(NethospitalConsts.OLDPACKAGENAME)是否已安装.
     */
    public static boolean CheckOldPackageName(Context context) {
        return isAppInstalled(context, NethospitalConsts.OLDPACKAGENAME);
    }

    /**
     * The only test is whether getPackageInfo with flag 0 succeeds; NameNotFoundException means
     * the package is not installed.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 银联支付插件没有安装时, 提示安装(UPPayAssistEx.installUPPayPlugin).
     */
    public static void InstallUPPayPlugin(Context context) {
        // Returns without prompting when the plugin package is already installed.
        if (isAppInstalled(context, NethospitalConsts.UNIONPAY_PACKAGENAME)) {
            return;
        }
        // The dialog needs an Activity window, so any other context only logs a warning.
        if (!(context instanceof Activity)) {
            Logcat.w(TAG, "InstallUPPayPlugin需要Activity");
            return;
        }
        final Activity activity = (Activity) context;
        // Skips a finishing activity, and skips when a prompt is already showing, so at most one
        // prompt is on screen through this method.
        if (activity.isFinishing() || (uppayDialog != null && uppayDialog.isShowing())) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setTitle(R.string.prompt);
        builder.setMessage(R.string.prompt_installuppay);
        builder.setPositiveButton(R.string.pf_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing runs the dismiss listener set below, which clears uppayDialog before
                // the plugin installer is launched.
                dialog.dismiss();
                UPPayAssistEx.installUPPayPlugin(activity);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel also ends in dismiss, so the same listener clears the static reference.
                dialog.cancel();
            }
        });
        // The reference is stored before show(), so a second call during display sees it in the
        // isShowing check. The dismiss listener resets it to null, which lets a later call prompt
        // again after any way of closing, including the back key.
        uppayDialog = builder.create();
        uppayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                uppayDialog = null;
            }
        });
        uppayDialog.show();
    }

    // ================================ 消息 ================================

    /**
     * 把Activity的intent中HospitalID/AchiveId所指的消息标记为已读
     * (同ItiemMessageActivity.updateColumnReadItem). 没有AchiveId时不做任何事.
     */
    public static void updateColumnReadItem(Activity activity) {
        // Without an AchiveId extra there is nothing to mark. HospitalID defaults to 0 when that
        // extra is absent.
        if (activity == null || activity.getIntent() == null || !activity.getIntent().hasExtra("AchiveId")) {
            return;
        }
        int HospitalID = activity.getIntent().getIntExtra("HospitalID", 0);
        long AchiveID = activity.getIntent().getLongExtra("AchiveId", 0);
        MsgSummaryManager manager = new MsgSummaryManager(activity);
        manager.UpdateColumnRead(HospitalID, AchiveID);
    }

    /**
     * 搜索匹配: text中是否包含query(不区分大小写). text为null时不匹配, query为空时都匹配.
     */
    public static boolean containsAny(String text, String query) {
        // The query is checked first, so an empty or null query matches even a null text; a
        // non-empty query never matches a null text.
        if (query == null || query.length() == 0) {
            return true;
        }
        if (text == null) {
            return false;
        }
        // Both sides are lower-cased with the default locale, so the match follows that locale's
        // case rules.
        return text.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()));
    }

    // ================================ 图片与文件 ================================

    /**
     * 按比例缩小读取图片(上传用), 最大约480x800; 读取失败返回null.
     */
    public static Bitmap getSmallBitmap(Context context, String path) {
        // A null path or a missing file returns null before any decoding.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels.
        // inJustDecodeBounds is then switched off so the second decode produces the bitmap at the
        // computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, SMALL_BITMAP_WIDTH, SMALL_BITMAP_HEIGHT);
        options.inJustDecodeBounds = false;
        try {
            // The decode can still return null for data that is not an image. Running out of
            // memory is caught here and also returns null.
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Logcat.e(TAG, "图片太大: " + path);
            return null;
        }
    }

    /**
     * 缩小倍数(2的幂), 使宽高都不超过要求(横竖图都按短边对短边计算).
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Sides are sorted short and long on both the image and the limits, so a landscape photo
        // is treated like the same photo upright.
        int width = Math.min(options.outWidth, options.outHeight);
        int height = Math.max(options.outWidth, options.outHeight);
        int reqShort = Math.min(reqWidth, reqHeight);
        int reqLong = Math.max(reqWidth, reqHeight);
        int inSampleSize = 1;
        // Undecodable files leave the sizes at zero or below; returning 1 here stops the loop
        // below from doubling forever.
        if (width <= 0 || height <= 0) {
            return inSampleSize;
        }
        // Doubles until both sides fit. Example for 3000×4000 against 480/800: at 2, 1500 > 480;
        // at 4, 750 > 480; at 8, 375 ≤ 480 and 500 ≤ 800, so the result is 8. The result is always
        // a power of two.
        while (width / inSampleSize > reqShort || height / inSampleSize > reqLong) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * 图片压缩为JPEG并转成Base64字符串(不换行); bitmap为null时返回"".
     */
    public static String bitmaptoString(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        // JPEG quality is 80 of 100. NO_WRAP omits line breaks, so the string is a single line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bStream);
        return Base64.encodeToString(bStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 整个文件转成Base64字符串(不换行), 用于上传录音文件.
     */
    public static String encodeBase64File(String path) throws Exception {
        File file = new File(path);
        // FileInputStream throws if the path does not exist, and the exception reaches the caller.
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is presized to the file length cast to int. It grows as needed if more
            // bytes are read, and the stream is closed in the finally block even when reading
            // fails.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            in.close();
        }
    }

    /**
     * 录音文件的完整路径: SD卡/hosption_voice/文件名.
     */
    public static String getAmrPath(String fileName) {
        // Only builds the path under the external storage root; the folder is not created here.
        File folder = new File(Environment.getExternalStorageDirectory(), AMR_FOLDER);
        return new File(folder, fileName).getAbsolutePath();
    }

    /**
     * 录音文件(文件名, 在getAmrPath目录下)是否存在.
     */
    public static boolean isFileExist(String fileName) {
        // Names that Util.isNullOrEmpty rejects return false without touching the filesystem.
        if (Util.isNullOrEmpty(fileName)) {
            return false;
        }
        return new File(getAmrPath(fileName)).exists();
    }

    /**
     * 从下载地址取文件名: 最后一段路径, 去掉?和#之后的部分.
     */
    public static String getFileName(String url) {
        // A null url gets a timestamp name, the same fallback as an empty result below.
        if (url == null) {
            return "download_" + System.currentTimeMillis();
        }
        String name = url;
        int index = name.indexOf('#');
        if (index >= 0) {
            name = name.substring(0, index);
        }
        index = name.indexOf('?');
        if (index >= 0) {
            name = name.substring(0, index);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        try {
            // Percent-escapes are decoded, so the example becomes "report v2.pdf". If decoding
            // throws, the encoded name is kept.
            name = Uri.decode(name);
        } catch (Exception e) {
            // 保留原样
        }
        // A url ending in '/' leaves nothing after the last slash, so it falls back to a timestamp
        // name too.
        if (name.length() == 0) {
            name = "download_" + System.currentTimeMillis();
        }
        return name;
    }

    /**
     * 创建文件(及其上级目录), 已存在时直接返回.
     */
    public static File createFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // A bare file name has no parent, so no directories are created for it.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing file is returned untouched, not emptied. createNewFile can throw an
        // IOException, which reaches the caller.
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * 利用第三方应用打开本地文件的Intent, 类型按扩展名.
     */
    public static Intent getFileIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets a non-Activity context, such as a service or the application context,
        // start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getName()));
        return intent;
    }

    private static String getMimeType(String fileName) {
        String end = "";
        // The extension is lower-cased with Locale.US, so "Report.PDF" matches "pdf". A name
        // without a dot gives an empty extension.
        int index = fileName.lastIndexOf('.');
        if (index >= 0) {
            end = fileName.substring(index + 1).toLowerCase(Locale.US);
        }
        String[][] types = {
                { "apk", "application/vnd.android.package-archive" },
                { "txt", "text/plain" }, { "htm", "text/html" }, { "html", "text/html" },
                { "pdf", "application/pdf" },
                { "doc", "application/msword" },
                { "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
                { "xls", "application/vnd.ms-excel" },
                { "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
                { "ppt", "application/vnd.ms-powerpoint" },
                { "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
                { "chm", "application/x-chm" }, { "zip", "application/zip" }, { "rar", "application/x-rar-compressed" },
                { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "gif", "image/gif" },
                { "bmp", "image/bmp" },
                { "mp3", "audio/mpeg" }, { "amr", "audio/amr" }, { "wav", "audio/x-wav" }, { "ogg", "audio/ogg" },
                { "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "avi", "video/x-msvideo" } };
        // The fixed table is checked first, so its entries take precedence over the platform map.
        for (String[] type : types) {
            if (type[0].equals(end)) {
                return type[1];
            }
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        return mime != null ? mime : "*/*";
    }

    // ================================ 校验 ================================

    /**
     * 是否合法的手机号(规则见PhoneNumberActivity.isMobile), 忽略首尾空格.
     */
    public static boolean isMobile(String phoneNumber) {
        // Surrounding spaces are removed before PhoneNumberActivity.isMobile applies its rules;
        // null is false.
        return phoneNumber != null && PhoneNumberActivity.isMobile(phoneNumber.trim());
    }

    /**
     * 是否包含中文字符.
     */
    public static boolean isChinese(String text) {
        if (text == null) {
            return false;
        }
        // Returns at the first character in any of the listed blocks. CJK punctuation and
        // full-width forms count too, so "abc，" is true, while an empty string is false.
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock ub = Character.UnicodeBlock.of(text.charAt(i));
            if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                return true;
            }
        }
        return false;
    }

    /**
     * 香港身份证号校验: 1~2个字母 + 6位数字 + 校验码(0-9或A), 校验码可带括号, 如 A123456(3).
     * 校验码: 单字母时前面补空格(值36), 字母A~Z为10~35, 各位依次乘9..2(校验码乘1), 总和能被11整除.
     */
    public static boolean validateHKCard(String idCard) {
        if (idCard == null) {
            return false;
        }
        // Input is trimmed and upper-cased with Locale.US, and full-width parentheses become ASCII
        // ones, so "a123456（3）" is checked like "A123456(3)".
        String card = idCard.trim().toUpperCase(Locale.US).replace("（", "(").replace("）", ")");
        // The regex lets each parenthesis appear on its own, so the next check rejects input that
        // has only one of them, such as "A123456(3".
        java.util.regex.Matcher m = Pattern.compile("^([A-Z]{1,2})([0-9]{6})\\(?([0-9A])\\)?$").matcher(card);
        if (!m.matches()) {
            return false;
        }
        // 括号要成对
        if (card.indexOf('(') >= 0 != card.indexOf(')') >= 0) {
            return false;
        }
        String letters = m.group(1);
        String digits = m.group(2);
        char check = m.group(3).charAt(0);
        int sum;
        // Worked example A123456(3): a single letter gives 36×9 + 10×8 = 404. The digits add 1×7 +
        // 2×6 + 3×5 + 4×4 + 5×3 + 6×2 = 77, giving 481. The check digit 3 brings the total to 484
        // = 11×44, so the number is valid.
        if (letters.length() == 2) {
            sum = (letters.charAt(0) - 'A' + 10) * 9 + (letters.charAt(1) - 'A' + 10) * 8;
        } else {
            sum = 36 * 9 + (letters.charAt(0) - 'A' + 10) * 8;
        }
        for (int i = 0; i < 6; i++) {
            sum += (digits.charAt(i) - '0') * (7 - i);
        }
        // Check character 'A' counts as 10, and digits count as their own value.
        sum += (check == 'A') ? 10 : (check - '0');
        return sum % 11 == 0;
    }

    /**
     * 根据身份证号取性别文字: 15/18位大陆身份证返回"男"或"女", 其他(含空、香港身份证)返回"未知".
     */
    public static String getGender(String idCard) {
        if (idCard != null) {
            String card = idCard.trim();
            // Only 15- and 18-character strings are passed to IdCardHelper. Any other length,
            // including Hong Kong numbers, falls through to "未知".
            if (card.length() == 15 || card.length() == 18) {
                try {
                    // Any result other than "1" maps to "女". A NumberFormatException from the
                    // helper is logged and also ends in "未知".
                    return "1".equals(IdCardHelper.GetSexFromIdCard(card)) ? "男" : "女";
                } catch (NumberFormatException e) {
                    Logcat.w(TAG, "身份证号中的性别位不是数字: " + card);
                }
            }
        }
        return "未知";
    }
}
