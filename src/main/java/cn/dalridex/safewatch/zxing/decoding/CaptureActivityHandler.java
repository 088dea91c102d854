/*
 * Runs a scan loop between the main thread and a "decode" HandlerThread. The constructor sets the
 * reader hints, starts that thread and the preview, and asks CameraManager for one frame addressed
 * to the decode handler, so CameraManager must already be initialised with its driver open. A
 * decoded frame comes back as DECODE_SUCCEEDED with a thumbnail and goes to the activity's
 * handleDecode. A miss comes back as DECODE_FAILED and requests the next frame, so only one frame
 * is in flight at a time and no frame is requested after a success. quitSynchronously ends the
 * loop.
 */
package cn.dalridex.safewatch.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;

import cn.dalridex.safewatch.activity.MipcaActivityCapture;
import cn.dalridex.safewatch.zxing.camera.CameraManager;

/**
 * 扫码界面的主线程 Handler：预览帧交给解码线程，解出码后在主线程调用 handleDecode，
 * 没解出就要下一帧。
 */
public final class CaptureActivityHandler extends Handler {
	/** 解码线程：一帧预览（arg1 宽，arg2 高，obj NV21 数据） **/
	private static final int DECODE = 1;
	/** 主线程：解出了码（obj Result） **/
	private static final int DECODE_SUCCEEDED = 2;
	/** 主线程：这一帧没有码 **/
	private static final int DECODE_FAILED = 3;
	private static final String BARCODE_BITMAP = "barcode_bitmap";

	private final MipcaActivityCapture activity;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;
	/** quitSynchronously 之后不再处理解码线程的消息 **/
	private boolean running = true;

	public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		// Bound to the main looper, so handleMessage and the activity calls run on the main thread
		// even though decode posts from the decode thread.
		super(Looper.getMainLooper());
		this.activity = activity;
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		// A null or empty list sets no format hint, so the reader tries its default formats.
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		multiFormatReader.setHints(hints);
		decodeThread.start();
		// getLooper waits until the started thread has its looper. Every message here is treated
		// as a frame, since only DECODE is ever sent to this handler.
		decodeHandler = new Handler(decodeThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				decode((byte[]) message.obj, message.arg1, message.arg2);
				return true;
			}
		});
		CameraManager.get().startPreview();
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		activity.drawViewfinder();
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		if (message.what == DECODE_SUCCEEDED) {
			Bitmap barcode = message.getData().getParcelable(BARCODE_BITMAP);
			activity.handleDecode((Result) message.obj, barcode);
		} else if (message.what == DECODE_FAILED) {
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	/** 在解码线程里解一帧 **/
	private void decode(byte[] data, int width, int height) {
		// The crop is the whole frame, and only the luminance plane of the NV21 bytes is read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
				false);
		Result rawResult = null;
		try {
			rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// 这一帧里没有码
		} finally {
			// Runs on a hit and a miss alike, so the reader starts clean for the next frame.
			multiFormatReader.reset();
		}
		if (rawResult == null) {
			sendEmptyMessage(DECODE_FAILED);
			return;
		}
		int[] pixels = source.renderThumbnail();
		int w = source.getThumbnailWidth();
		int h = source.getThumbnailHeight();
		Message message = obtainMessage(DECODE_SUCCEEDED, rawResult);
		Bundle bundle = new Bundle();
		bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888));
		message.setData(bundle);
		message.sendToTarget();
	}

	/** 停止预览和解码线程，等解码线程结束 **/
	public void quitSynchronously() {
		// Cleared first, so results posted while the thread winds down are ignored; the join below
		// waits at most 500 ms.
		running = false;
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// 继续关闭
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
