/*
 * Wraps MediaRecorder for a single recording. The constructor creates the output folder and sets
 * source, format, encoder and file in the order MediaRecorder needs; callers then run prepare(),
 * start() and finally release(). Failures in prepare and start are logged, not thrown, and started
 * records whether stop() must run.
 */
package cn.dalridex.safewatch.database;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/** 录音：MediaRecorder 的简单包装，出错只记日志 **/
public class VoiceRecorder {
	private final Logger logger = LoggerFactory.getLogger(this);
	private MediaRecorder recorder;
	private boolean started;

	public VoiceRecorder(int audioSource, int outputFormat, int audioEncoder, String outputPath) {
		// getParentFile is null for a bare file name, and then no folder is created.
		File dir = new File(outputPath).getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(audioSource);
		recorder.setOutputFormat(outputFormat);
		recorder.setAudioEncoder(audioEncoder);
		recorder.setOutputFile(outputPath);
	}

	public void prepare() {
		try {
			recorder.prepare();
		} catch (IOException e) {
			logger.error("prepare()", e);
		} catch (IllegalStateException e) {
			logger.error("prepare()", e);
		}
	}

	public void start() {
		try {
			recorder.start();
			started = true;
		} catch (IllegalStateException e) {
			logger.error("start()", e);
		}
	}

	/**
	 * 停止录音并释放
	 */
	public void release() {
		// release() sets recorder to null, so a second call returns at once.
		if (recorder == null) {
			return;
		}
		// stop() runs only after a successful start().
		if (started) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// 录音时间太短时没有数据
				logger.error("release()", e);
			}
			started = false;
		}
		// Released even when stop() failed, so the native recorder is always freed.
		recorder.release();
		recorder = null;
	}
}
