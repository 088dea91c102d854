/*
 * Keeps one shared camera for barcode scanning and hands single preview frames to a decoder. init
 * creates the one instance, and get returns it, or null until init has run. openDriver opens the
 * camera, attaches the preview surface, picks continuous focus where it is supported and records
 * the preview size. startPreview must run before requestPreviewFrame has any effect. Each request
 * arms a one-shot callback that sends one frame to the given handler, and stopPreview and
 * closeDriver drop any pending request.
 */
package cn.dalridex.safewatch.zxing.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * 扫码用的摄像头：打开、预览、关闭，并把预览帧交给解码线程。
 */
public final class CameraManager {
	/**
	 * Set only by init; a second init with another Context keeps the first instance.
	 */
	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private boolean previewing;
	/** 预览帧的宽高（NV21） **/
	private int previewWidth;
	private int previewHeight;
	/** 下一帧预览交给谁，交出后清空：一次只要一帧 **/
	private Handler previewHandler;
	private int previewMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The handler is cleared after one send, so every further frame needs a fresh
			// requestPreviewFrame.
			if (previewHandler != null) {
				previewHandler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
				previewHandler = null;
			}
		}
	};

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/** 打开后置摄像头，预览画到 holder 上 **/
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// Camera.open() without an id returns null when the device has no back-facing camera.
			if (camera == null) {
				throw new IOException("no back camera");
			}
			camera.setPreviewDisplay(holder);
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			// The supported list may be null; when continuous-picture is absent, the camera's own
			// focus mode is kept.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			Camera.Size size = parameters.getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			// 竖屏时摄像头的画面要转 90 度
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				camera.setDisplayOrientation(90);
			}
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
			previewHandler = null;
		}
	}

	public void startPreview() {
		// The previewing flag makes repeated start or stop calls do nothing.
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			previewing = false;
		}
	}

	/** 下一帧预览以消息 message（arg1 宽，arg2 高，obj 数据）发给 handler **/
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}
}
