/*
 * Holds one push connection per PopMessageService. connect returns at once while the socket is
 * open. Otherwise it asks the web service for a host:port address, connects, sends a
 * newline-terminated JSON login with the stored serial number and keeps a reader. receive then
 * blocks up to 5 s for one line and parses it into a UserMsgPackage. close is called on end of
 * stream, read errors and failed connects, and resets the state so the next connect starts over.
 */
package cn.dalridex.safewatch.service;

import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.Logger;
import cn.dalridex.safewatch.database.LoggerFactory;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.entity.UserMsgPackage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息的 TCP 连接：连上服务器给出的地址后以当前用户登记，之后每行一个 JSON 消息包
 * {"CMD":..., "Parameters":[...]}。
 */
public class PopSocket {
	/**
	 * Used both as the connect timeout and as the read timeout, in milliseconds.
	 */
	private static final int READ_TIMEOUT = 5000;
	/** 连接失败后等这么久再返回，推送线程不会不停地重连 **/
	private static final int RETRY_DELAY = 5000;
	private static PopSocket instance;
	private final Logger logger = LoggerFactory.getLogger(this);
	private final PopMessageService service;
	public String userId;
	private Socket socket;
	private BufferedReader reader;

	private PopSocket(PopMessageService service) {
		this.service = service;
	}

	public static synchronized PopSocket getInstance(PopMessageService service) {
		// Rebuilt when the service instance changes, so each service works with its own PopSocket.
		if (instance == null || instance.service != service) {
			instance = new PopSocket(service);
		}
		return instance;
	}

	/** 已连接时直接返回 true；否则取推送地址、连接并登记当前用户。连接失败时等一会儿再返回 false **/
	public boolean connect() {
		if (tryConnect()) {
			return true;
		}
		waitBeforeRetry();
		return false;
	}

	private synchronized boolean tryConnect() {
		// A socket counts as usable only if it is connected and not closed; close() also sets it
		// to null.
		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			return true;
		}
		try {
			String address = WebServiceClient.getInstance().getTcpPopAddress(service);
			if (address == null) {
				return false;
			}
			// The address is split at the last colon: "host:9000" gives host "host" and port 9000.
			// An address with no colon throws in substring and ends in the catch below.
			int colon = address.lastIndexOf(':');
			Socket s = new Socket();
			s.connect(new InetSocketAddress(address.substring(0, colon),
					Integer.parseInt(address.substring(colon + 1))), READ_TIMEOUT);
			s.setSoTimeout(READ_TIMEOUT);
			userId = ManbuConfig.getFromConfig(service, "Serialnumber", String.class);
			JSONObject login = new JSONObject();
			login.put("CMD", "Login");
			login.put("Parameters", new JSONArray().put(userId));
			Writer writer = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			writer.write(login.toString() + "\n");
			writer.flush();
			reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			// socket is assigned last, so a failure midway leaves the check above false and the
			// next connect retries.
			socket = s;
			return true;
		} catch (Exception e) {
			logger.error("connect()", e);
			close();
			return false;
		}
	}

	private static void waitBeforeRetry() {
		try {
			Thread.sleep(RETRY_DELAY);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling loop can see it; the rest of the wait is
			// skipped.
			Thread.currentThread().interrupt();
		}
	}

	/** 等待下一个消息包；超时返回 null，连接断开时关闭并返回 null **/
	public UserMsgPackage receive() {
		// A local copy, so close() setting the field to null during the read causes no null
		// dereference. The method is not synchronized, so a blocking read does not hold the lock
		// close() needs.
		BufferedReader in = reader;
		if (in == null) {
			return null;
		}
		try {
			String line = in.readLine();
			if (line == null) {
				close();
				return null;
			}
			// For example, {"CMD":"X","Parameters":[1,"a"]} gives CMD "X" and parameters [1, "a"].
			// A missing CMD gives "", and a missing Parameters gives an empty list.
			JSONObject json = new JSONObject(line);
			UserMsgPackage ump = new UserMsgPackage();
			ump.CMD = json.optString("CMD");
			List<Object> parameters = new ArrayList<Object>();
			JSONArray array = json.optJSONArray("Parameters");
			for (int i = 0; array != null && i < array.length(); i++) {
				parameters.add(array.get(i));
			}
			ump.setParameters(parameters);
			return ump;
		} catch (SocketTimeoutException e) {
			return null;
		} catch (IOException e) {
			logger.error("receive()", e);
			close();
			return null;
		} catch (JSONException e) {
			// A line that is not valid JSON is skipped, and the connection stays open.
			logger.error("receive()", e);
			return null;
		}
	}

	public synchronized void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			logger.error("close()", e);
		}
		// The fields are cleared even if close throws, so the next connect builds a new socket.
		socket = null;
		reader = null;
	}
}
