/*
 * Drives the QR scanner from the splash through the add-watch scan button, feeding synthetic NV21
 * preview frames to Robolectric's camera shadow. openScanner fires the fake surface callbacks,
 * which makes the screen open the camera; camera() then reads that camera from CameraManager's
 * private field by reflection. frame paints a ZXing BitMatrix onto the frame's luminance plane,
 * and showToCamera keeps delivering that frame until the expected outcome appears. Media players
 * are collected as they are created so the beep can be checked.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.zxing.camera.CameraManager;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest {
	private AppHost host;
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		host = new AppHost();
		// the device's audio decoder: every sound is a short one
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		// Each MediaPlayer the app creates is recorded in order, so players.get(0) is the first
		// sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** From the start: the splash, then the add-watch screen's scan button; the preview surface appears. */
	private MipcaActivityCapture openScanner() {
		host.launch();
		// 6100 ms passes the splash's six-second jump to the add-watch screen.
		host.runFor(6100);
		host.current().findViewById(R.id.Button_scanlogin).performClick();
		host.follow();
		MipcaActivityCapture capture = (MipcaActivityCapture) host.current();
		SurfaceView preview = capture.findViewById(R.id.preview_view);
		SurfaceHolder holder = preview.getHolder();
		// Robolectric never creates the surface on its own, so each registered callback is told it
		// was created; the screen opens the camera and starts previewing from there.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return capture;
	}

	private static Camera camera() {
		// The camera is held in a private field, so it is read by reflection from the
		// CameraManager singleton.
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	/** The camera keeps delivering this preview frame until the app has done what the condition waits for. */
	private void showToCamera(Camera camera, byte[] frame, BooleanSupplier done) {
		host.waitFor(() -> {
			// Each poll of the wait passes the frame to the preview callback once and then checks
			// the condition, so frames keep arriving until the condition holds.
			shadowOf(camera).invokePreviewCallback(frame);
			return done.getAsBoolean();
		});
	}

	/** An NV21 preview frame of the camera's preview size, white, with the code drawn in its middle. */
	private static byte[] frame(Camera camera, BitMatrix code) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width*height luminance bytes followed by half as many interleaved chroma
		// bytes; for example, 640x480 gives 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < nv21.length; i++) {
			// Luminance 255 is white and chroma 128 is neutral, so the picture starts plain white.
			nv21[i] = (byte) (i < size.width * size.height ? 255 : 128);
		}
		// Centring offsets: a 640-wide frame and the 300-wide code give left = (640 - 300) / 2 =
		// 170.
		int left = (size.width - code.getWidth()) / 2;
		int top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Only the luminance byte of a dark module is set to 0, which is black; chroma
					// stays neutral.
					nv21[(top + y) * size.width + left + x] = 0;
				}
			}
		}
		return nv21;
	}

	private static BitMatrix qrCode(String text) throws WriterException {
		// The 300x300 output includes the quiet zone that QRCodeWriter adds.
		return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
	}

	/** A QR code that holds no text (QRCodeWriter refuses one), 8 pixels a module, with its quiet zone. */
	private static BitMatrix emptyQrCode() throws WriterException {
		// Encoder accepts the empty text, and its module matrix marks dark modules with 1.
		ByteMatrix modules = Encoder.encode("", ErrorCorrectionLevel.L).getMatrix();
		int scale = 8;
		int quiet = 4;
		// The side is the module width plus four quiet modules on each side, times 8; a 21-module
		// code gives (21 + 8) * 8 = 232 pixels.
		BitMatrix code = new BitMatrix((modules.getWidth() + 2 * quiet) * scale);
		for (int y = 0; y < modules.getHeight(); y++) {
			for (int x = 0; x < modules.getWidth(); x++) {
				if (modules.get(x, y) == 1) {
					// Each dark module becomes an 8x8 block, shifted right and down by the quiet
					// zone.
					code.setRegion((x + quiet) * scale, (y + quiet) * scale, scale, scale);
				}
			}
		}
		return code;
	}

	@Test
	public void scannedCodeOpensLoginWithTheNameFilledIn() throws Exception {
		MipcaActivityCapture capture = openScanner();
		Camera camera = camera();
		assertTrue(shadowOf(camera).isPreviewing());
		// the camera first sees no code, then the watch's code
		shadowOf(camera).invokePreviewCallback(frame(camera, new BitMatrix(300)));
		// A blank 300-pixel matrix yields a white frame with nothing to decode; the watch serial's
		// code is then shown until LoginActivity is current.
		showToCamera(camera, frame(camera, qrCode(WatchServer.FIRST_SERIAL)), () -> host.current() instanceof LoginActivity);

		assertTrue(capture.isFinishing());
		// Leaving the scanner releases the camera.
		assertTrue(shadowOf(camera).isReleased());
		// Each sound lasts 150 ms, so the beep may already have finished; either state counts.
		assertTrue(EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(shadowOf(players.get(0)).getState()));
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibrator was run for 200 ms on a successful scan.
		assertEquals(200L, shadowOf(vibrator).getMilliseconds());
		EditText name = host.current().findViewById(R.id.account_edit);
		assertEquals(WatchServer.FIRST_SERIAL, name.getText().toString());
	}

	@Test
	public void emptyCodeShowsItsTipAndGoesBack() throws Exception {
		MipcaActivityCapture capture = openScanner();
		Camera camera = camera();
		// The empty code is shown until the scanner finishes, then follow takes up the screen it
		// returns to.
		showToCamera(camera, frame(camera, emptyQrCode()), capture::isFinishing);
		host.follow();

		assertEquals("Scan failed!", ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof AddWatchActivity);
	}

	@Test
	public void closeButtonGoesBack() {
		MipcaActivityCapture capture = openScanner();
		Camera camera = camera();
		capture.findViewById(R.id.close_btn).performClick();
		host.follow();

		assertTrue(capture.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(host.current() instanceof AddWatchActivity);
	}

	@Test
	public void fiveMinutesWithoutACodeCloseTheScanner() {
		MipcaActivityCapture capture = openScanner();
		// One second short of five minutes the scanner is still open; the last second closes it
		// and returns to AddWatchActivity.
		host.runFor(5 * 60 * 1000 - 1000);
		assertFalse(capture.isFinishing());
		host.runFor(1000);
		assertTrue(capture.isFinishing());
		assertTrue(host.current() instanceof AddWatchActivity);
	}
}
