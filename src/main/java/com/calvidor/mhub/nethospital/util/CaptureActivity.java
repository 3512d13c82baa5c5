/*
 * Scans a QR code from the camera preview and returns its text as the activity result. The camera
 * opens in onResume, and the preview starts once both the camera and the surface exist. Each frame
 * is requested through a one-shot callback and handed to a HandlerThread that runs ZXing. The
 * result comes back to a main-thread handler, which either finishes with the text or asks for
 * another frame. decoding tracks the frame in progress, and finished stops all work after the
 * first success. The static decode methods also work on their own, including on a Bitmap.
 */
package com.calvidor.mhub.nethospital.util;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫描二维码(布局capture): 相机预览(SurfaceView preview_view), 逐帧在解码线程中用ZXing识别二维码,
 * 识别成功后响一声, 返回 RESULT_OK, 扫描到的文字放在extra "result"中; 取消(btn_cancel_scan或返回键)返回RESULT_CANCELED.
 * 相机部分从简: 旧的Camera接口, 单次预览回调, 连续对焦(支持时).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = LogConsts.TAG_PREFIX + "CaptureActivity";

    /** 返回的extra: 扫描到的文字 */
    public static final String RESULT = "result";

    private Camera camera = null;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Tracks the SurfaceHolder callbacks, so onResume starts the preview only when the surface
     * already exists and surfaceCreated starts it otherwise.
     */
    private boolean hasSurface = false;
    /**
     * Stops startPreview from starting twice and stops requestPreviewFrame from using a stopped
     * preview.
     */
    private boolean previewing = false;
    /** 有一帧正在解码 */
    private boolean decoding = false;
    /**
     * Set on the first successful decode; after that, frames are dropped and no new ones are
     * requested, so the result is delivered once.
     */
    private boolean finished = false;

    private HandlerThread decodeThread;
    /**
     * Set to null in onDestroy; onPreviewFrame checks it so late frames are not sent to a thread
     * that is quitting.
     */
    private Handler decodeHandler;
    private MediaPlayer mediaPlayer;

    // 主线程消息处理: 解码结果
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.decode_succeeded) {
                decoding = false;
                handleDecode((String) msg.obj);
            } else if (msg.what == R.id.decode_failed) {
                // decoding is cleared first because requestPreviewFrame refuses to run while it is
                // true.
                decoding = false;
                // 没识别出来, 取下一帧
                requestPreviewFrame();
            }
        }
    };

    // 相机的一帧预览数据, 交给解码线程
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // Every early return clears decoding so a later requestPreviewFrame is not blocked.
            if (data == null || finished || decodeHandler == null) {
                decoding = false;
                return;
            }
            int width;
            int height;
            try {
                // The raw buffer carries no dimensions, so the size is read from the camera for
                // each frame; for example 640x480 means 307200 luminance bytes.
                Camera.Size size = cam.getParameters().getPreviewSize();
                width = size.width;
                height = size.height;
            } catch (RuntimeException e) {
                decoding = false;
                return;
            }
            decoding = true;
            // Width and height travel in arg1 and arg2 and the frame buffer in obj.
            decodeHandler.obtainMessage(R.id.decode, width, height, data).sendToTarget();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);

        SurfaceView surfaceView = findViewById(R.id.preview_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        Button cancelScanButton = findViewById(R.id.btn_cancel_scan);
        cancelScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // 解码线程
        decodeThread = new HandlerThread("CaptureDecode");
        decodeThread.start();
        // Decoding runs on the HandlerThread's looper so ZXing work stays off the main thread;
        // each decode message yields exactly one reply to mHandler.
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.decode) {
                    String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                    if (text != null) {
                        Message.obtain(mHandler, R.id.decode_succeeded, text).sendToTarget();
                    } else {
                        Message.obtain(mHandler, R.id.decode_failed).sendToTarget();
                    }
                } else if (msg.what == R.id.quit) {
                    // Quitting the looper ends the decode thread; onDestroy sends this after
                    // clearing pending decode messages.
                    Looper.myLooper().quit();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // openCamera returns early when the camera is already open.
        openCamera();
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on pause and reopened in onResume.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops queued results so a decode that finishes during teardown cannot call finish again
        // or request frames.
        mHandler.removeCallbacksAndMessages(null);
        if (decodeHandler != null) {
            decodeHandler.removeCallbacksAndMessages(null);
            // Queued after the clear, so the thread stops once any decode already running has
            // returned.
            Message.obtain(decodeHandler, R.id.quit).sendToTarget();
            decodeHandler = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the first creation starts the preview; surfaceDestroyed resets the flag.
        if (!hasSurface) {
            hasSurface = true;
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        // The preview is stopped when the surface it draws to is destroyed.
        stopPreview();
    }

    /**
     * 识别成功: 响一声, 返回扫描到的文字
     */
    public void handleDecode(String resultText) {
        if (finished) {
            return;
        }
        // Set before the beep and finish, so a second result arriving meanwhile returns at the
        // check above.
        finished = true;
        Logger.i(TAG, "扫描结果: " + resultText);
        // The player is released in onDestroy rather than here, so the beep can keep playing while
        // the activity closes.
        playBeep();
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString(RESULT, resultText);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    // ================================ 相机 ================================

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() opens the first back-facing camera; it returns null when there is none
            // and throws when the camera is busy or not permitted, and both cases lead to the
            // toast below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Logcat.e(TAG, "打开相机失败", e);
            camera = null;
        }
        if (camera == null) {
            Tools.DisplayToast(this, "无法打开相机", false);
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is set only when listed as supported; otherwise the default
            // mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // 竖屏时预览转90度
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Display rotation affects only what is shown; the frame bytes passed to decode
                // stay in sensor orientation.
                camera.setDisplayOrientation(90);
            }
        } catch (RuntimeException e) {
            Logcat.w(TAG, "相机参数设置失败: " + e.getMessage());
        }
    }

    private void startPreview() {
        if (camera == null || previewing || surfaceHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            previewing = true;
            // The first frame is requested as soon as the preview runs; later frames are requested
            // only after a failed decode.
            requestPreviewFrame();
        } catch (IOException e) {
            Logcat.e(TAG, "相机预览失败", e);
        } catch (RuntimeException e) {
            Logcat.e(TAG, "相机预览失败", e);
        }
    }

    private void stopPreview() {
        if (camera != null && previewing) {
            try {
                // Clearing the one-shot callback keeps a pending frame from arriving after the
                // preview ends.
                camera.setOneShotPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException e) {
                Logcat.w(TAG, "停止预览失败: " + e.getMessage());
            }
        }
        previewing = false;
        // Cleared so a restarted preview is not blocked by a frame from the old one.
        decoding = false;
    }

    private void closeCamera() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** 取下一帧预览数据(上一帧解码完才取) */
    private void requestPreviewFrame() {
        if (camera != null && previewing && !decoding && !finished) {
            // A one-shot callback delivers a single frame and then detaches, so frames are pulled
            // at the decoder's pace rather than pushed at the camera's rate.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    private void playBeep() {
        try {
            mediaPlayer = MediaPlayer.create(this, R.raw.beep);
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Logcat.w(TAG, "提示音播放失败: " + e.getMessage());
        }
    }

    // ================================ 解码 ================================

    /**
     * 识别相机预览帧(YUV, 如NV21, 前width*height字节为亮度)中的二维码; 识别不出返回null.
     */
    public static String decode(byte[] yuvData, int width, int height) {
        // At least width*height bytes are needed for the luminance plane; for example 640x480
        // needs 307200, and a shorter buffer returns null instead of throwing.
        if (yuvData == null || width <= 0 || height <= 0 || yuvData.length < width * height) {
            return null;
        }
        try {
            // The crop covers the whole frame, with no horizontal flip.
            return decodeSource(new PlanarYUVLuminanceSource(yuvData, width, height, 0, 0, width, height, false));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 识别图片中的二维码; 识别不出返回null.
     */
    public static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // getPixels fills ARGB ints row by row with stride width, the layout RGBLuminanceSource
        // reads.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return decodeSource(new RGBLuminanceSource(width, height, pixels));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String decodeSource(LuminanceSource source) {
        // The hints limit the reader to QR codes and read byte content as UTF-8.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            // Not-found, checksum and format errors are all ReaderExceptions and yield null.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset in finally so the reader's state is cleared on success and failure alike.
            reader.reset();
        }
    }

    /**
     * 扫描框: 框外半透明遮罩(viewfinder_mask), 框中间一条红线(viewfinder_laser). 只画静态画面.
     * 在布局中这样用:
     * &lt;view class="com.calvidor.mhub.nethospital.util.CaptureActivity$ViewfinderView" .../&gt;
     */
    public static class ViewfinderView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int maskColor;
        private final int laserColor;
        /**
         * Reused on every draw so onDraw allocates nothing.
         */
        private final Rect frame = new Rect();

        public ViewfinderView(Context context) {
            this(context, null);
        }

        public ViewfinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            maskColor = color(context, R.color.viewfinder_mask, 0x60000000);
            laserColor = color(context, R.color.viewfinder_laser, 0xffcc0000);
        }

        private static int color(Context context, int id, int defaultColor) {
            try {
                // Falls back to the given default colour when the resource is missing.
                return context.getResources().getColor(id);
            } catch (Resources.NotFoundException e) {
                return defaultColor;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // 居中的正方形扫描框, 边长为短边的 5/8
            int side = Math.min(width, height) * 5 / 8;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            frame.set(left, top, left + side, top + side);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(maskColor);
            // Four rectangles cover the areas above, left of, right of and below the frame,
            // leaving the frame itself unmasked.
            canvas.drawRect(0, 0, width, frame.top, paint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
            canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
            canvas.drawRect(0, frame.bottom, width, height, paint);

            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // Draws a white 2-pixel outline along the frame edge.
            canvas.drawRect(frame, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(laserColor);
            int middle = frame.centerY();
            // The line runs from middle-1 to middle+2, so it is 3 pixels tall, and it is inset 4
            // pixels on each side; nothing animates it.
            canvas.drawRect(frame.left + 4, middle - 1, frame.right - 4, middle + 2, paint);
        }
    }
}
