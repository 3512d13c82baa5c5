/*
 * Records microphone audio into an AMR narrowband file at a path fixed when the object is built.
 * start checks external storage and the parent directory, releases any earlier recorder, then
 * configures and starts a new MediaRecorder. stop ends the recording and releases the recorder;
 * getAmplitude polls the level in between. The recorder field is null whenever nothing is
 * recording, and each method checks for that.
 */
package com.calvidor.mhub.nethospital.util;

import java.io.File;
import java.io.IOException;

import android.media.MediaRecorder;
import android.os.Environment;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;

/**
 * 录音(网络问诊的语音消息): 用MediaRecorder从麦克风录成AMR(AMR_NB)文件,
 * 文件为 Tools.getAmrPath(name + ".amr"), 录完后由WebviewActivity读取上传和播放.
 */
public class AudioRecorder {
    private static final String TAG = LogConsts.TAG_PREFIX + "AudioRecorder";

    private MediaRecorder recorder = null;
    private final String path;

    /**
     * @param name 文件名(不含扩展名), 如 yyyyMMddhhmmss_用户ID
     */
    public AudioRecorder(String name) {
        // The path is computed once, so every start() records to the same file.
        this.path = Tools.getAmrPath(name + ".amr");
    }

    /**
     * 开始录音
     *
     * @throws IOException 没有SD卡、建不了目录或录音机准备失败
     */
    public void start() throws IOException {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            throw new IOException("SD Card is not mounted,It is  " + state + ".");
        }
        File directory = new File(path).getParentFile();
        // mkdirs runs only when the directory is missing; a null parent skips the check entirely.
        if (directory != null && !directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created");
        }
        // 上一次没有停止时先释放
        release();

        recorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, format, encoder, output file, prepare,
            // start; out of order the calls throw IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            Logger.i(TAG, "开始录音: " + path);
        } catch (RuntimeException e) {
            // 没有录音权限、麦克风被占用或状态不对时抛RuntimeException(含IllegalStateException)
            release();
            throw new IOException("录音机启动失败: " + e.getMessage());
        }
    }

    /**
     * 停止录音并释放录音机; 没有在录音时什么也不做
     */
    public void stop() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
            Logger.i(TAG, "录音结束: " + path);
        } catch (RuntimeException e) {
            // 刚开始就停止(没有录到数据)时stop()抛RuntimeException
            Logcat.w(TAG, "录音停止失败: " + e.getMessage());
        }
        // Released even when stop() failed, so the recorder is freed and the field cleared; the
        // file may then hold no usable audio.
        release();
    }

    /**
     * 上次取值以来的最大音量(0~32767), 没有在录音时为0
     */
    public double getAmplitude() {
        if (recorder == null) {
            return 0;
        }
        try {
            // getMaxAmplitude reports the peak since its previous call, so polling every 100 ms
            // gives the loudest sample of each interval.
            return recorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private void release() {
        if (recorder != null) {
            try {
                // reset returns the recorder to idle before release; a failing reset is ignored so
                // release still runs.
                recorder.reset();
            } catch (RuntimeException e) {
                // 忽略
            }
            recorder.release();
            recorder = null;
        }
    }
}
