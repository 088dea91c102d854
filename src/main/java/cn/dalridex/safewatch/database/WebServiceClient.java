/*
 * Sends JSON requests by HTTP POST to the watch server's web service and turns the replies into
 * strings, JSON values, entities or lists. Most calls first go through buildPost, which checks
 * connectivity, sets JSON and language headers, logs in again after twenty idle minutes and
 * restores saved cookies. The caller then writes a body and runs a fresh DefaultHttpClient with
 * the shared static cookieStore. It reads the reply line by line and usually takes its "d" field.
 * callWithMap and callWithJson adopt the client's cookie store when none is held yet, so later
 * calls reuse that session. Request failures are logged or printed and end as a null return rather
 * than an exception.
 */
package cn.dalridex.safewatch.database;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Toast;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.DeviceSearchOpt;
import cn.dalridex.safewatch.entity.MG_UserMsgM;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;
import cn.dalridex.safewatch.entity.MobileDevicAndLocationSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于从网络端获取所需数据<br>
 * <br>
 * ###若传入的参数只包含一个字段时可用 callService()，不用生成vo类<br>
 * <br>
 * ###若调用接口时需要直接安排字段顺序时，可以用 callServiceRaw()  ，一般情况不用<br>
 * <br>
 * ### 当返回类型为List时 可以使用 callForList 接口例如 public <T> Collection<T> callForList()<br>
 * @see Api
 */
public class WebServiceClient {
	protected static Logger logger = LoggerFactory.getLogger(WebServiceClient.class);
	/**
	 * Holds the single client; volatile so that the double-checked locking in getInstance hands
	 * other threads a fully built object.
	 */
	private static volatile WebServiceClient instance;
	
	/**cookie保存*/
	public static CookieStore cookieStore;
	/**
	 * Built once, when the class is initialised, from the configured domain; pushMessage posts its
	 * multipart uploads here instead of to the Mobileservice endpoint.
	 */
	public final static String pushUrl = "http://" + ManbuConfig.S520WATCH_DOMAIN +"/Server/PushMessage.ashx";
	
	public static WebServiceClient getInstance() {
		if (instance == null) {
			synchronized (WebServiceClient.class) {
				// The second null check inside the lock stops two threads that both saw null from
				// each creating an instance.
				if (instance == null) {
					instance = new WebServiceClient();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the client.
	 */
	private WebServiceClient() {
		super();
	}
	
	/**
	 * 创建HttpPost
	 * @param apiCode 接口码
	 * @param context
	 * @return
	 */
	public HttpPost buildPost(String apiCode, Context context) {
		// Stays null when no network is connected, so callers get a null request in that case.
		// apiCode is appended to the Mobileservice path, e.g. "GetPwd" gives
		// .../Server/Mobileservice.asmx/GetPwd.
		HttpPost post = null;
		if (isNetworkAvailable(null)) {
			post = new HttpPost("http://" + ManbuConfig.S520WATCH_DOMAIN + "/Server/Mobileservice.asmx/" + apiCode);  
			post.addHeader("Content-Type", "application/json; charset=utf-8");
			Locale locale = ManbuApplication.getInstance().getResources().getConfiguration().locale;
			// Sends language-country from the app's current locale, e.g. en_US becomes "en-US".
			post.addHeader("Accept-Language", locale.getLanguage()+"-"+locale.getCountry());
			long lastOperationTime = ManbuApplication.getLastOperateTime();
			// A stored time of 0 means no activity is recorded, or a re-login just reset it, so
			// this call only stamps the current time.
			if(lastOperationTime ==0){
				ManbuApplication.setLastOperateTime(System.currentTimeMillis()); 
			}else{
				long  currentTime = System.currentTimeMillis();
				// 20*60000 is 1,200,000 ms, twenty minutes: a gap of 1,200,001 ms takes this
				// branch, while a gap of exactly 1,200,000 ms refreshes the stamp instead. Login,
				// SaveAndroidToken and SetTimeZone are exempt, and for them the stored time is
				// left as it was.
				if(currentTime -lastOperationTime >  20*60000){
					//数据交互20分钟没登录的，要重新登录  
					if(   !apiCode.equals(Api.getApi(Api.Login)) && !apiCode.equals(Api.getApi(Api.SaveAndroidToken))
							&& ! ("SetTimeZone".equals(apiCode))  ){
						// When reLogin reports success, the time zone is sent again at once;
						// otherwise a re-login thread is started and this thread waits in a
						// message loop.
						if(ManbuConfig.reLogin())
						{
							//再次登录成功后，再次调用一次设置时区，保证当前时间
							try {
								// getRawOffset is in milliseconds, so UTC+8 gives 28,800,000 /
								// 60000 = 480 minutes; the raw offset leaves daylight saving out.
								int minute = TimeZone.getDefault().getRawOffset()/ 60000;
								Map map = new HashMap();
								map.put("offsetTime",minute);
								// Goes through callWithMap and so through buildPost again; the
								// SetTimeZone exemption above keeps that nested call from
								// triggering another re-login.
								String rawResult = callWithMap("SetTimeZone", map, String.class, context);
								logger.info("SetTimeZone", rawResult);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else
						{
							// 启动重新登录线程，并在当前线程进入消息循环
							new ReLoginThread(this).start();
							// Looper.loop() needs a prepared Looper on this thread. It then blocks
							// here, running queued messages, until that looper is quit, so this
							// request is only returned after that.
							if(Looper.myLooper() == null)
							{
							Looper.prepare();
							}
							Looper.loop();
						}
						
						// Resets the stamp to 0 so the next buildPost treats the session as fresh
						// and records its own time instead of re-logging again.
						ManbuApplication.setLastOperateTime(0);
					}
				} else{
					//  更新时间为本次操作
					ManbuApplication.setLastOperateTime(currentTime); 
				}
			}
			
			// Reloads the saved cookie store into the static field whenever the field is still
			// empty.
			restoreCookies(context, apiCode);
			if("GetTCPPopMsgAddress".equals(apiCode)){
			}else if("GetPwd".equals(apiCode)){
			}
		}
		return post;
	}
	
	/**
	 * 恢复保存的cookies
	 * @param context
	 * @param apiCode
	 */
	private void restoreCookies(Context context, String apiCode){
		
		// For Login nothing is loaded, so that call starts without stored cookies. Any other call
		// with no store in memory loads the BasicCookieStore saved under the "cookies" config key.
		if (cookieStore == null && !apiCode.equals(Api.getApi(Api.Login))){
			cookieStore = ManbuConfig.getFromConfig(context, "cookies", BasicCookieStore.class);
		}
		
	}
	
	
	public HttpPost createPost(String apiCode, Context context) {
		// Delegates directly to buildPost with the same arguments, so it also returns null when
		// offline.
		return buildPost(apiCode, context);
	}
	
	/**
	 * 获取动态密码接口
	 */
	public String getPassword(String serialNumber, Context context) {
		// Sends {"Serialnumber": serialNumber} and returns the "d" string of the reply. The status
		// code is not checked; a reply without "d", a body that is not JSON, or any I/O error is
		// logged and gives null.
		HttpPost post = buildPost("GetPwd", context);
        JSONObject json = new JSONObject();
        try {
        	json.put("Serialnumber", serialNumber);
            post.setEntity(new StringEntity(json.toString(),
                    "UTF-8"));
        	
			DefaultHttpClient httpclient = new DefaultHttpClient();
	        // A new client is built for each call; handing it the static store makes the request
	        // carry the session cookies.
	        httpclient.setCookieStore(cookieStore);
			
			HttpResponse httpresponse = httpclient.execute(post);
			BufferedReader br = new BufferedReader(new InputStreamReader(
                httpresponse.getEntity().getContent()));
			StringBuilder rsb_result = new StringBuilder();
			
			// readLine drops line breaks, so a multi-line body is joined into one string before
			// parsing; InputStreamReader here uses the default charset.
			String line = br.readLine();
			while (line != null) {
			    rsb_result.append(line);
			    line = br.readLine();
			}
			json = new JSONObject(rsb_result.toString());
			return json.getString("d");
		} catch (JSONException e) {
			logger.error("", e);
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
		} catch (ClientProtocolException e) {
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		}catch(Exception e){
			logger.error("", e);
		}

		return null;
	}
	
	/**
	 * 获取TCP推送地址
	 * 
	 */
	public String getTcpPopAddress(Context context){
		// Posts with no body and returns the reply's "d" string; any exception, including one from
		// a null request when offline, is printed and gives null.
		HttpPost post = buildPost("GetTCPPopMsgAddress", context);
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCookieStore(cookieStore);
			
			HttpResponse httpresponse = httpclient.execute(post);
			InputStream inputStream = httpresponse.getEntity().getContent();	
			
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream));
			StringBuilder rsb_result = new StringBuilder();
			String line = br.readLine();
			while (line != null) {
			    rsb_result.append(line);
			    line = br.readLine();
			}
			return new JSONObject(rsb_result.toString()).getString("d");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**获取指定URL数据
	 */
	public String postUrl(String url, Context context) {
		// Unlike the other calls this skips buildPost: no headers, no body, no cookies and no idle
		// re-login. Only a 200 reply is read; any other status returns null.
		String resultString = null;
		if (isNetworkAvailable(null)) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			try {
				HttpResponse httpresponse = httpClient.execute(httpPost);
				if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream inputStream = httpresponse.getEntity().getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(
							inputStream));
					StringBuffer bs = new StringBuffer();

					String line = null;
					while ((line = br.readLine()) != null) {
						bs.append(line);
					}
					inputStream.close();
					resultString = bs.toString();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return resultString;
	}
	
	/**
	 * 获取轨迹信息接口
	 * 
	 */
	public String getDeviceTraceData(String serialNumber, String startTime, String endTime, Context context) {
		// Sends the serial number and both times as plain strings, unchanged, under the keys
		// written here, and returns the "d" string of the reply.
		HttpPost post = buildPost("GetDeviceTraceDataStr", context);
        JSONObject json = new JSONObject();
        try {
        	json.put("Sreialnumber", serialNumber);
        	json.put("StartTime", startTime);
        	json.put("EndTime", endTime);
            post.setEntity(new StringEntity(json.toString(),
                    "utf8"));
        	
			DefaultHttpClient httpclient = new DefaultHttpClient();
	        httpclient.setCookieStore(cookieStore);
			
			HttpResponse httpresponse = httpclient.execute(post);
			BufferedReader br = new BufferedReader(new InputStreamReader(
                httpresponse.getEntity().getContent()));
			StringBuilder rsb_result = new StringBuilder();
			
			String line = br.readLine();
			while (line != null) {
			    rsb_result.append(line);
			    line = br.readLine();
			}
			json = new JSONObject(rsb_result.toString());
			return json.getString("d");
		} catch (JSONException e) {
			logger.error("", e);
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
		} catch (ClientProtocolException e) {
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		}catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	/**
	 * 返回类型为实体类、 或者返回类型是String类型时。
	 * @param apiCode 接口码
	 * @param paraName json传参
	 * @param argVo  全部参数
	 * @param clazz 返回类型
	 * @return
	 * ## 返回JSONObject的 对象的实体，需返回时 在实体中继承 JSONObject 
	 */
	
	public <T> T callService(String apiCode, String paraName,
			Object argVo, Class<T> clazz, Context context) {
		HttpPost post = null;
		if("SaveAndroidExceptionInfo".equals(apiCode))
		{
			post = createPost(apiCode,context);
		}
		else
		{
			post = buildPost(apiCode, context);
		}
		T result = null;
		try {
			// Wraps the serialised argVo under one key, e.g. paraName "device" and an object
			// serialising to {"id":1} give {"device":{"id":1}}. If buildPost returned null, the
			// setEntity below throws inside this try and the method returns null.
			String jsonParams = "{\"" + paraName + "\":" + JsonUtil.toJson(argVo)
					+ "}";
			post.setEntity(new StringEntity(jsonParams, "utf8"));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCookieStore(cookieStore);

			HttpResponse httpresponse = httpclient.execute(post);
			// Only a 200 reply is parsed. Any other status is read just for the error log, and
			// result stays null.
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(httpresponse.getEntity()
								.getContent()));
				StringBuilder rsb_result = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					rsb_result.append(line);
					line = br.readLine();
				}
				
	            
				String jsonResult = rsb_result.toString();
				// 全局数据交互log
				logger.debug("NetData", apiCode + ": jsonParams=" + jsonParams
						+ ", " + jsonResult);
				JSONObject json = new JSONObject(jsonResult);
				// The requested type decides how "d" is read. String and simple types return
				// opt("d") as is, JSONArray returns optJSONArray, and any other type needs a JSON
				// object in "d", or the result is null.
				if (clazz.getName().equals("java.lang.String")) {
					return (T) json.opt("d");
				}
				if (clazz.getName().equals("org.json.JSONArray")) {
					return (T) json.optJSONArray("d");
				}
				if (JsonUtil.isSimpleType(clazz)) {
					return (T) json.opt("d");
				}
				JSONObject ret = json.optJSONObject("d");
				if (ret != null) {
					try {
						// A throwaway instance tests whether clazz extends JSONObject, which needs
						// a no-arg constructor. If it cannot be built, the failure is ignored and
						// fromJson maps the object instead.
						if (clazz.newInstance() instanceof JSONObject) {
							return (T) ret;
						}
					} catch (IllegalAccessException e) {
					} catch (InstantiationException e) {
					}
					result = JsonUtil.fromJson(ret, clazz);
				}
			} else {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(httpresponse.getEntity()
								.getContent()));
				StringBuilder rsb_result = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					rsb_result.append(line);
					line = br.readLine();
				}
				String reslut = rsb_result.toString();
				// 全局数据交互错误log
				logger.error("NetError", "Error at called by interface " + apiCode
						+ ":cook=" + (cookieStore != null) + "jsonParams=" + jsonParams
						+ ",reslut=" + reslut);

			}
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
		} catch (ClientProtocolException e) {
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		} catch (JSONException e) {
			logger.error("", e);
		}catch (Exception e) {
			logger.error("", e);
		}
		return result;
	}

	/**
	 * 此方法同callService（）是一样的， 只是能采用手动添加字段 

	 * @param apiCode 接口码
	 * @param argName json传参
	 * @param argVo  所有参数
	 * @param clazz  返回类型
	 * @return
	 * ## 返回JSONObject的 对象的实体，需返回时 在实体中继承 JSONObject 
	 */
	
	public <T> T callServiceRaw(String apiCode, String argName,// 区别，参数调用方式不同,
			Object argVo, Class<T> clazz, Context context) {
		HttpPost post = buildPost(apiCode, context);
		T result = null;
		try {
			// Same flow and result rules as callService; only the body differs, built with
			// JsonUtil.toRawJson instead of toJson, and the reflection failures below are logged
			// rather than ignored.
			String jsonParams = "{\"" + argName + "\":"
					+ JsonUtil.toRawJson(argVo) + "}";
			post.setEntity(new StringEntity(jsonParams, "utf8"));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCookieStore(cookieStore);

			HttpResponse httpresponse = httpclient.execute(post);
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(httpresponse.getEntity()
								.getContent()));
				StringBuilder rsb_result = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					rsb_result.append(line);
					line = br.readLine();
				}
				String jsonResult = rsb_result.toString();
				// 全局数据交互log
				logger.debug("NetData", apiCode + ": jsonParams=" + jsonParams
						+ ", " + jsonResult);
				JSONObject json = new JSONObject(jsonResult);
				if (clazz.getName().equals("java.lang.String")) {
					return (T) json.opt("d");
				}
				if (clazz.getName().equals("org.json.JSONArray")) {
					return (T) json.optJSONArray("d");
				}
				if (JsonUtil.isSimpleType(clazz)) {
					return (T) json.opt("d");
				}
				JSONObject ret = json.optJSONObject("d");
				if (ret != null) {
					try {
						if (clazz.newInstance() instanceof JSONObject) {
							return (T) ret;
						}
					} catch (IllegalAccessException e) {
						logger.error("", e);
					} catch (InstantiationException e) {
						logger.error("", e);
					}
					result = JsonUtil.fromJson(ret, clazz);
				}
			} else {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(httpresponse.getEntity()
								.getContent()));
				StringBuilder rsb_result = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					rsb_result.append(line);
					line = br.readLine();
				}
				String reslut = rsb_result.toString();
				// 全局数据交互错误log
				logger.error("NetError", "Error at called by interface " + apiCode
						+ ":cook=" + (cookieStore != null) + "jsonParams=" + jsonParams
						+ ",reslut=" + reslut);

			}
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
		} catch (ClientProtocolException e) {
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		} catch (JSONException e) {
			logger.error("", e);
		}catch (Exception e) {
			logger.error("", e);
		}
		return result;
	}

	/**
	 * 当返回类型为List<实体>的集合时 调用此接口。
	 * 
	 * @param apiCode 接口码
	 * @param argName json传参
	 * @param argVo 所有参数
	 * @param clazz 返回类型
	 * @return
	 */
	
	public <T> Collection<T> callForList(String apiCode, String argName,
			Object argVo, Class<T> clazz, Context context)  {
		HttpPost post = buildPost(apiCode, context);
		try {
			// The body is built as in callService. On a 200 reply the "d" array is converted by
			// JsonUtil.toCollection into an ArrayList of clazz, while a non-200 reply or any
			// exception returns null.
			String jsonParams = "{\"" + argName + "\":"
					+ JsonUtil.toJson(argVo) + "}";
			post.setEntity(new StringEntity(jsonParams, "utf8"));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCookieStore(cookieStore);
			HttpResponse httpresponse = httpclient.execute(post);
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(httpresponse.getEntity()
								.getContent()));
				StringBuilder rsb_result = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					rsb_result.append(line);
					line = br.readLine();
				}
				String jsonResult = rsb_result.toString();
				// 全局数据交互log
				logger.debug("NetData", apiCode + ": jsonParams=" + jsonParams
						+ ", " + jsonResult);
				JSONObject jsonObj = new JSONObject(jsonResult);
				JSONArray jsonArray = jsonObj.optJSONArray("d");
				return JsonUtil.toCollection(jsonArray,ArrayList.class,
						clazz);
			} else {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(httpresponse.getEntity()
								.getContent()));
				StringBuilder rsb_result = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					rsb_result.append(line);
					line = br.readLine();
				}
				String reslut = rsb_result.toString();
				// 全局数据交互错误log
				logger.error("NetError", "Error at called by interface " + apiCode
						+ ":cook=" + (cookieStore != null) + ",jsonParms=" + jsonParams
						+ ",reslut=" + reslut);

			}
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
		} catch (ClientProtocolException e) {
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		} catch (JSONException e) {
			logger.error("", e);
		}catch (Exception e) {
			logger.error("", e);
		}
		return null;

	}
	

	/***
	 * 推送请求
	 * */
	
	public static String pushMessage(MG_UserMsgM userMsg, ProgressListener proListener) {

		// Static and independent of buildPost: no connectivity check, no language header and no
		// idle re-login, but it still sends the shared static cookieStore.
		DefaultHttpClient httpClient = new DefaultHttpClient();

		BasicHttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(pushUrl);
		// 构造要上传的multipart实体
		String resultStr = null;
		try {
			MultipartRequest Multirequestentity = new MultipartRequest(proListener);

			// Only message types 4 and 5 attach a file, read from the path in getUrl(); other
			// types send text fields only.
			if (userMsg.getMsgType() == 4 || userMsg.getMsgType() == 5) {
				File file = new File(userMsg.getUrl());
				Multirequestentity.addPart("filename", new FileBody(file));
			}

			// Null Context, To and Desc are sent as empty strings; IsTODevice is passed as is, and
			// ImageIndex is always "0".
			Multirequestentity.addPart("Context",
					new StringBody((null == userMsg.getContext() ? ""
							: userMsg.getContext()), Charset.forName("UTF-8")));
			Multirequestentity.addPart("IsTODevice", new StringBody((userMsg
					.getIsTODevice()), Charset.forName("UTF-8")));
			Multirequestentity.addPart("MsgType", new StringBody(
					String.valueOf(userMsg.getMsgType()), Charset
							.forName("UTF-8")));
			Multirequestentity.addPart("To", new StringBody((null == userMsg
					.getTo() ? "" : userMsg.getTo()), Charset
					.forName("UTF-8")));
			Multirequestentity.addPart("ImageIndex", new StringBody("0", Charset
					.forName("UTF-8")));
			Multirequestentity.addPart("Desc", new StringBody(
					(null == userMsg.getDesc() ? "" : userMsg
							.getDesc()), Charset.forName("UTF-8")));

			// 设置进度。
			proListener.setTotalSize(Multirequestentity.getContentLength());

			// The total size was handed to proListener just before this, taken from the multipart
			// content length, so progress is measured against the whole upload.
			httpPost.setEntity(Multirequestentity);

			httpClient.setCookieStore(cookieStore);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			// The status code is only logged. The reply body is returned whatever the status, and
			// null comes back only when an exception occurs before it is read.
			int state = response.getStatusLine().getStatusCode();
			logger.info("pushMessage()", "state=" + state);
			resultStr = EntityUtils.toString(response.getEntity());
			logger.info("pushMessage()", "resultStr=" + resultStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			logger.error("pushMessage()", e);
		}

		return resultStr;
	}

	/**
	 * 以Map传参调用接口
	 * 
	 * @param apiCode
	 *            接口码
	 * @param map
	 *            参数集合，例如：
	 * 				map.put("device", obj);
	 * 				map.put("serialnumber", sn);
	 * 				
	 *  
	 * @param clazz
	 * @param context
	 * @return 
	 */
	
	public <T> T callWithMap(String apiCode, Map map, Class<T> clazz,
			Context context)  {
		// Map entries become top-level JSON fields through toJsonObject, e.g. offsetTime=480 gives
		// {"offsetTime":480}. If the map is null or the conversion fails, no body is set and the
		// request is sent empty.
		HttpPost post = buildPost(apiCode, context);
		T result = null;
		JSONObject json = toJsonObject(map);

		try {
			if (json != null) {
				String jsonParams = json.toString();
				post.setEntity(new StringEntity(jsonParams, "utf8"));
			}

			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCookieStore(cookieStore);

			HttpResponse httpresponse = httpclient.execute(post);
			// 第一次建立会话时，将 cookies 保存在 cookiestore 中
			if (cookieStore == null) {
				// When no store is held yet, the store this client used for the exchange becomes
				// the shared one, so cookies set by this reply go out with later calls.
				cookieStore = httpclient.getCookieStore();
			}
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(httpresponse.getEntity()
								.getContent()));
				StringBuilder rsb_result = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					rsb_result.append(line);
					line = br.readLine();
				}
				String reslut = rsb_result.toString();
				// 全局数据交互log
				logger.debug("NetData", apiCode + ": jsonParams=" + json
						+ ",cook=" + (cookieStore != null) + ",reslut= " + reslut);
				JSONObject json2 = new JSONObject(reslut);
				if (clazz.getName().equals("java.lang.String")) {
					// For GetMobileImage, the raw text between the first "[" and the first "]" is
					// returned instead of "d", e.g. {"d":["a.jpg"]} gives "a.jpg" with its quotes.
					// Without a "]", substring throws and the method returns null.
					if ("GetMobileImage".equals(apiCode)) {
						return (T) reslut.substring(
								reslut.indexOf("[") + 1, reslut.indexOf("]"));

					}
					return (T) json2.opt("d");
				}
				if (clazz == JSONArray.class) {
					return (T) json2.optJSONArray("d");
				}
				if (JsonUtil.isSimpleType(clazz)) {
					return (T) json2.opt("d");
				}
				JSONObject ret = json2.optJSONObject("d");
				if (ret != null) {
					try {
						if (clazz.newInstance() instanceof JSONObject) {
							return (T) ret;
						}
					} catch (IllegalAccessException e) {
					} catch (InstantiationException e) {
					}
					result = JsonUtil.fromJson(ret, clazz);
				}
			} else {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(httpresponse.getEntity()
								.getContent()));
				StringBuilder rsb_result = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					rsb_result.append(line);
					line = br.readLine();
				}
				String reslut = rsb_result.toString();
				// 全局数据交互错误log
				logger.error("NetError", "Error at called by interface " + apiCode
						+ ": jsonParams=" + json + ",cook=" + (cookieStore != null)
						+ ",reslut= " + reslut);

			}
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
		} catch (ClientProtocolException e) {
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		} catch (JSONException e) {
			logger.error("", e);
		}catch (Exception e) {
			logger.error("", e);
		}
		return result;
	}

	
	/**
	 * 2种情况 1、新的Vo对象方式回调 2、String类型的回调
	 * @param apiCode 接口码
	 * @param jsonParams  多个字段时传入json,
	 * @param clazz 返回类型
	 * @return
	 */
	public <T> T callWithJson(String apiCode, String jsonParams,
			Class<T> clazz, Context context)  {
		HttpPost post = buildPost(apiCode, context);
		T result = null;
		try {

			// jsonParams is sent exactly as given, so the caller must supply the whole JSON
			// object, e.g. {"a":1,"b":"x"}.
			post.setEntity(new StringEntity(jsonParams, "utf8"));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCookieStore(cookieStore);

			HttpResponse httpresponse = httpclient.execute(post);
			// 第一次建立会话时，将 cookies 保存在 cookiestore 中
			if (cookieStore == null) {
				cookieStore = httpclient.getCookieStore();
			}
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(httpresponse.getEntity()
								.getContent()));
				StringBuilder rsb_result = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					rsb_result.append(line);
					line = br.readLine();
				}
				String reslut = rsb_result.toString();
				// 全局数据交互log
				logger.debug("NetData", apiCode + ": jsonParams="
						+ jsonParams + ",cook=" + (cookieStore != null) + ",reslut= "
						+ reslut);
				JSONObject json = new JSONObject(reslut);
				if (clazz.getName().equals("java.lang.String")) {
					// toString() turns a number or boolean in "d" into its text, e.g. 5 becomes
					// "5". A missing "d" throws here and the method returns null, and this method
					// has no separate JSONArray case.
					return (T) json.opt("d").toString();
				}
				if (JsonUtil.isSimpleType(clazz)) {
					return (T) json.opt("d");
				}
				JSONObject ret = json.optJSONObject("d");
				if (ret != null) {
					try {
						if (clazz.newInstance() instanceof JSONObject) {
							return (T) ret;
						}
					} catch (IllegalAccessException e) {
					} catch (InstantiationException e) {
					}
					result = JsonUtil.fromJson(ret, clazz);
				}
			} else {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(httpresponse.getEntity()
								.getContent()));
				StringBuilder rsb_result = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					rsb_result.append(line);
					line = br.readLine();
				}
				String reslut = rsb_result.toString();
				// 全局数据交互错误log
				logger.error("NetError", "Error at called by interface " + apiCode
						+ ": jsonParams=" + jsonParams + ",cook=" + (cookieStore != null)
						+ ",reslut= " + reslut);

			}
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
		} catch (ClientProtocolException e) {
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		} catch (JSONException e) {
			logger.error("", e);
		}catch (Exception e) {
			logger.error("", e);
		}
		return result;
	}
	
	/**
	 * 将map中的参数存到JSONObject中
	 * 
	 * @param para
	 * @return
	 */
	private static JSONObject toJsonObject(Map para) {
		// A null map gives null, which callWithMap treats as a request with no body.
		if (para == null)
			return null;

		JSONObject jobject = new JSONObject();
		for (Object key : para.keySet()) {
			try {
				// Each key is stored by its toString(). If any put fails, the partly built object
				// is dropped and null is returned.
				jobject.put(key.toString(), para.get(key));
			} catch (JSONException e) {
				logger.error("", e);
				return null;

			}
		}
		return jobject;
	}
	
	/**
	 * 判断网络是否连接，未连接时弹出提示
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// A null context falls back to the application instance, which is what buildPost and
		// postUrl rely on.
		if(context  ==  null)
		{
			context = ManbuApplication.getInstance();
		}
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isNetAvailable = false;
		if (cm == null) {
			logger.verbose("NetStatus", "The net was bad!");
       }
       //网络的连接情况
       NetworkInfo info = cm.getActiveNetworkInfo();
       // Counts as available only when there is an active network and it is connected.
       if(info != null && info.isConnected()){
    	   logger.verbose("NetStatus", "The net was connected");
           isNetAvailable = true;
           }else{
        	   Activity activity = ActivityTracker.getCurrentActivity();	
   			// Prepares a Looper for this thread when it has none. The toast itself is posted to
   			// the UI thread of the current activity and is skipped when no activity is tracked.
   			if(Looper.myLooper() == null)
   			{
   				Looper.prepare();
   			}
        	   if(activity!=null)
        	   activity.runOnUiThread(new Runnable() {
        		   public void run() {
        			   Toast.makeText(activity, R.string.NetWorkException, Toast.LENGTH_LONG).show();
        		   }
        	   });
        	   logger.verbose("NetStatus", "The net was bad!");
        	   }
           return isNetAvailable;               	
	}

	/**
	 * 取得设备列表
	 *
	 * @param opt
	 * @param context 
	 *
	 */
	
	public MobileDevicAndLocationSet getDeviceList(DeviceSearchOpt opt, Context context) {
		HttpPost post = buildPost("GetDeviceList", context);
		MobileDevicAndLocationSet deviceList = null;
        try {
        	// Puts the text of opt's toString() in as the "Opt" value, so that text must itself be
        	// valid JSON.
        	String jsonParams = "{\"Opt\":" + opt
					+ "}";
        	
            post.setEntity(new StringEntity(jsonParams, "utf8"));
            
			DefaultHttpClient httpclient = new DefaultHttpClient();
	        httpclient.setCookieStore(cookieStore);
			
			HttpResponse httpresponse = httpclient.execute(post);
			BufferedReader br = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent()));
			StringBuilder rsb_result = new StringBuilder();
			
			String line = br.readLine();
			while (line != null) {
			    rsb_result.append(line);
			    line = br.readLine();
			}
			JSONObject json = new JSONObject(rsb_result.toString());
			
			// Expects "d" to be an object with "total" and "rows", e.g.
			// {"d":{"total":2,"rows":[{...},{...}]}} gives total 2 and two rows. A missing key
			// throws, and null is returned.
			json = json.getJSONObject("d");
			JSONArray jsonobjects = json.getJSONArray("rows");
			
			deviceList = new MobileDevicAndLocationSet();
			deviceList.setTotal(json.getInt("total"));
        	// The array from JsonUtil is copied element by element into a new ArrayList for
        	// setRows.
        	MobileDevicAndLocation[] arr = JsonUtil.toArray(jsonobjects, MobileDevicAndLocation.class);
        	List<MobileDevicAndLocation> rows = new ArrayList<MobileDevicAndLocation>();
        	for (int i=0; i<arr.length; i++)
        		rows.add(arr[i]);
        	deviceList.setRows(rows);
        	return deviceList;
        				
		} catch (JSONException e) {
			logger.error("GetDeviceList()", e);
		} catch (UnsupportedEncodingException e) {
			logger.error("GetDeviceList()", e);
		} catch (ClientProtocolException e) {
			logger.error("GetDeviceList()", e);
		} catch (IOException e) {
			logger.error("GetDeviceList()", e);
		}catch(Exception e){
			logger.error("", e);
		}
		
		return null;
	}

}
