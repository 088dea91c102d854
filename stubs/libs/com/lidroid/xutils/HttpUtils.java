/*
 * Stand-in for xUtils 2's HttpUtils, for its one call the app makes: download(url, target,
 * autoResume, autoRename, callback) downloads the URL into the target file on a background thread
 * (HttpURLConnection) and reports to the callback on the main looper. autoResume continues a
 * partial file with a Range request; autoRename renames the file to the name the server gives in
 * Content-Disposition, in the same folder.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	private static final long PROGRESS_INTERVAL_MS = 100;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public HttpUtils() {
	}

	public void download(final String url, final String target, final boolean autoResume,
			final boolean autoRename, final RequestCallBack<File> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch(url, target, autoResume, autoRename, callback);
			}
		}, "HttpUtils download").start();
	}

	private void fetch(String url, String target, boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callback) {
		HttpURLConnection connection = null;
		try {
			File file = new File(target);
			File folder = file.getAbsoluteFile().getParentFile();
			if (folder != null) {
				folder.mkdirs();
			}
			long have = autoResume && file.isFile() ? file.length() : 0;
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (have > 0) {
				connection.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = connection.getResponseCode();
			if (code == 416 && have > 0) {
				// the partial file is already the whole file
				success(callback, rename(file, connection, autoRename));
				return;
			}
			if (code >= 300) {
				throw new HttpException(code + " " + connection.getResponseMessage(), null);
			}
			boolean append = code == HttpURLConnection.HTTP_PARTIAL;
			long current = append ? have : 0;
			long length = connection.getContentLengthLong();
			long total = length < 0 ? -1 : length + current;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file, append);
			try {
				byte[] buffer = new byte[8192];
				long reported = 0;
				int n;
				progress(callback, total, current);
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					current += n;
					long now = System.currentTimeMillis();
					if (now - reported >= PROGRESS_INTERVAL_MS) {
						reported = now;
						progress(callback, total, current);
					}
				}
				progress(callback, total, current);
			} finally {
				out.close();
				in.close();
			}
			success(callback, rename(file, connection, autoRename));
		} catch (final HttpException e) {
			failure(callback, e);
		} catch (IOException e) {
			failure(callback, new HttpException(e.getMessage(), e));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The name from Content-Disposition: filename=..., if any, else the file as it is. */
	private static File rename(File file, HttpURLConnection connection, boolean autoRename) {
		String disposition = autoRename ? connection.getHeaderField("Content-Disposition") : null;
		if (disposition == null) {
			return file;
		}
		int at = disposition.indexOf("filename=");
		if (at < 0) {
			return file;
		}
		String name = disposition.substring(at + "filename=".length());
		int end = name.indexOf(';');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		name = new File(name.trim().replace("\"", "")).getName();
		if (name.length() == 0) {
			return file;
		}
		File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
		if (renamed.equals(file.getAbsoluteFile())) {
			return file;
		}
		return file.renameTo(renamed) ? renamed : file;
	}

	private void progress(final RequestCallBack<File> callback, final long total, final long current) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onLoading(total, current, false);
			}
		});
	}

	private void success(final RequestCallBack<File> callback, final File file) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(new ResponseInfo<File>(file));
			}
		});
	}

	private void failure(final RequestCallBack<File> callback, final HttpException error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(error, error.getMessage());
			}
		});
	}
}
