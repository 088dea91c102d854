/*
 * Provides a base action keyed by Api ids, plus private message handlers. The defaults make
 * request return null, so isSuccessed reports failure, and response does nothing. The helpers use
 * DatabaseDao on the message table: sending stores the message under its uploaded name, and there
 * are unread and paged thread queries and read marking. getPopMessage runs one polling pass on a
 * CleanableThread inside PopMessageService. It reads a push package, stores the rows, groups them
 * by tag or type, posts one notification per group and opens the screen in front. popSocket and
 * cleanable persist across passes, and onDestroy closes the socket.
 */
package cn.dalridex.safewatch.config;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.activity.PopMessageActivity;
import cn.dalridex.safewatch.activity.VoicePushActivity;
import cn.dalridex.safewatch.database.ActivityTracker;
import cn.dalridex.safewatch.database.Cleanable;
import cn.dalridex.safewatch.database.CleanableThread;
import cn.dalridex.safewatch.database.DatabaseDao;
import cn.dalridex.safewatch.database.Logger;
import cn.dalridex.safewatch.database.LoggerFactory;
import cn.dalridex.safewatch.database.ProgressListener;
import cn.dalridex.safewatch.database.SqlFormatter;
import cn.dalridex.safewatch.database.WatchDatabaseHelper;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.entity.EasyUIDataGrid;
import cn.dalridex.safewatch.entity.MG_UserMsgM;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.entity.UserMsgPackage;
import cn.dalridex.safewatch.fragment.MapFragment;
import cn.dalridex.safewatch.fragment.PedometerFragment;
import cn.dalridex.safewatch.fragment.TemperatureFragment;
import cn.dalridex.safewatch.service.PopMessageService;
import cn.dalridex.safewatch.service.PopSocket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the result type produced by request and checked by isSuccessed.
 */
public class ApiAction<T> {

    /**
     * A shared default action. Its popSocket and cleanable fields are shared by everyone who uses
     * it.
     */
    public static final ApiAction defaultAction = new ApiAction();
    private WebServiceClient netHelper = WebServiceClient.getInstance();

    private Logger logger = LoggerFactory.getLogger(this);
    /**
     * Created on the first getPopMessage pass and attached to that pass's thread. Later passes
     * reuse it, so clean always acts on the thread captured first.
     */
    private Cleanable cleanable;
    /**
     * Replaced on every getPopMessage pass by PopSocket.getInstance. Both onDestroy and the
     * cleanable close whichever socket was stored last.
     */
    PopSocket popSocket;


    public void response(ReturnValue ret) {
        //do nothing
    }

    public T request(int cmdId) {
        return null;
    }

    /**
     * Success means only that data is not null; the contents are not inspected.
     */
    public boolean isSuccessed(T data) {
        if (data == null) {
            return false;
        }
        return true;
    }

    public void onDestroy(int cmdId) {
        // Only the getPopMessage id closes anything, and only once a pass has obtained a socket.
        if (cmdId == Api.getPopMessage && popSocket != null) {
            popSocket.close();
        }
    }


    private Map<String, Object> sendMessage(Context context, Map<String, Object> param) throws JSONException {
        // The "Msg" entry must be an MG_UserMsgM, or the cast throws ClassCastException.
        MG_UserMsgM usm = (MG_UserMsgM) param.get("Msg");
        // Uploads the message. The listener only logs the total size reported to it.
        String ret = WebServiceClient.pushMessage(usm, new ProgressListener() {
            @Override
            public void setTotalSize(long totalSize) {
                logger.debug("sendMessage 上传大小:" + totalSize);
            }
        });
        // The reply {"d": stored file name} is parsed; one that is not JSON throws a JSONException
        // to the caller. The sent message is kept with that name, so a reloaded thread still shows it.
        usm.setContext(new JSONObject(ret).optString("d"));
        new DatabaseDao(context, WatchDatabaseHelper.databaseName, null, WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE).insertAll(Collections.singletonList(usm));
        // Returns the same map it was given; the message inside has been changed in place.
        return param;
    }

    /**
     * 获取未读聊天信息
     */
    private List<MG_UserMsgM> getUnReadMessage(Context context, Map<String, Object> arguments) {
        String jid = (String) arguments.get("to");
        DatabaseDao dao = new DatabaseDao(context, WatchDatabaseHelper.databaseName, null, WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE);
        // The "to" id is matched as sender or receiver, so unread messages in both directions
        // count. Rows match only when IsRead is "0" and they belong to the given UserId, and they
        // come back newest first.
        return dao.query(MG_UserMsgM.class, true, null, "(S520WATCH_From=? or S520WATCH_To=? )and S520WATCH_IsRead=? and S520WATCH_UserId=?", new String[]{jid, jid, "0", (String) arguments.get("UserId")}, null, null, "S520WATCH_CreateTime desc", null);

    }

    private Map<String, Object> markMessageHasRead(Context context, Map<String, Object> arguments) {
        // The "markHasRead" list is required. Messages already read are skipped, and each unread
        // one is set to 1 in place and updated by its _id, so the caller's list shows the change.
        List<MG_UserMsgM> messages = (List<MG_UserMsgM>) arguments.get("markHasRead");
        DatabaseDao dao = new DatabaseDao(context, WatchDatabaseHelper.databaseName, null, WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE);
        for (MG_UserMsgM msg : messages) {
            if (msg.getIsRead() == 0) {
                msg.setIsRead(1);
                dao.update(msg, "_id=?", new String[]{msg.get_id()});
            }
        }
        return arguments;
    }

    /**
     * 分页查询双方之间的聊天记录
     */
    private List<MG_UserMsgM> queryMessage(Context context, Map<String, Object> arguments) {
        String jid = (String) arguments.get("to");
        String fromid = (String) arguments.get("from");
        String userid = (String) arguments.get("curUserId");
        // The keys are read as spelled, "offest" included. offset and limit must be Integers,
        // since unboxing a missing value throws NullPointerException.
        int offset = (Integer) arguments.get("offest");
        int limit = (Integer) arguments.get("limit");


        DatabaseDao dao = new DatabaseDao(context, WatchDatabaseHelper.databaseName, null, WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE);
        // The two ids are quoted by SqlFormatter before being placed into the SQL text.
        String from = SqlFormatter.quote(fromid);
        String to = SqlFormatter.quote(jid);

        // Selects messages in both directions between the two ids for this user, oldest first, one
        // page at a time. For example, limit 20 with offset 40 returns rows 41 to 60.
        return dao.queryRaw(MG_UserMsgM.class,
                "select * from MG_UserMsgM where (S520WATCH_From=" + from + " and S520WATCH_To=" + to + " and S520WATCH_UserId=" + userid + ") " +
                        "or (S520WATCH_From=" + to + " and S520WATCH_To=" + from + " and S520WATCH_UserId=" + userid + ") " +
                        "order by S520WATCH_CreateTime asc limit " + limit + " offset " + offset
                , null);
    }

    /**
     * 定时获取推消息
     */
    private Map<String, Object> getPopMessage(Context context, Map<String, Object> arguments) throws InterruptedException {
        logger.info("PopMessageService 线程正在运行...");

        // Both casts require this pass to run on a CleanableThread with the PopMessageService as
        // context; anything else throws ClassCastException.
        final CleanableThread thread = (CleanableThread) Thread.currentThread();
        final PopMessageService popService = (PopMessageService) context;
        popSocket = PopSocket.getInstance(popService);
        if (cleanable == null) {
            cleanable = new Cleanable() {
                @Override
                public void clean() {
                    PopMessageService.isRunning = false;
                    thread.setStopped(true);
                    if (popSocket != null) {
                        popSocket.close();
                    }
                }

            };
            thread.setCleanable(cleanable);
        }

        logger.warn("PopMessageService", "PopMessageService.isRunning" + PopMessageService.isRunning);

        // The stop flag mirrors isRunning, so a cleared flag marks the thread stopped before any
        // network work starts.
        thread.setStopped(!PopMessageService.isRunning);

        try {
            //如果运行中则继续推消息操作。 否则跳出循环，
            if (PopMessageService.isRunning) {
                // 1.判断网络
                while (!WebServiceClient.isNetworkAvailable(popService)) {
                    Thread.sleep(5000);
                }
                // 2.调用socket获取推的信息
                logger.info("PopMessageService  从网络开始获取数据...");
                // When the connection fails, the socket's userId is cleared and this pass ends
                // without reading anything.
                if (!popSocket.connect()) {
                    popSocket.userId = null;
                    return arguments;
                }
                UserMsgPackage ump = popSocket.receive();
                logger.info("PopMessageService 获取完毕...");

                // 3.解析数据
                EasyUIDataGrid<MG_UserMsgM> easyUIDataGrid = new EasyUIDataGrid<MG_UserMsgM>();
                // Only a "Push" package is handled. Its first parameter is a JSON string that is
                // parsed into message rows.
                if (ump != null && "Push".equals(ump.CMD)) {
                    easyUIDataGrid.setValue(new JSONObject((String) ump.getParameters().get(0)), MG_UserMsgM.class);

                    List<MG_UserMsgM> mums = easyUIDataGrid.getRows();
                    logger.debug("EasyUIDataGrid=" + mums);
                    // An empty push stores nothing and posts no notification.
                    if (mums == null || mums.size() == 0) {
                        return arguments;
                    }
                    DatabaseDao dao = new DatabaseDao(context, WatchDatabaseHelper.databaseName, null, WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE);

                    logger.debug("PopMessageService 当前Gps用户:" + popSocket.userId);

                    //设置当前用户ID
                    for (int i = 0; i < mums.size(); i++) {
                        mums.get(i).setUserId(popSocket.userId);
                    }
                    // 4.找出当前运行的activity

                    String curActivityName = ActivityTracker.getTopActivityName(popService);
                    logger.debug("PopMessageService 当前activity:" + curActivityName);
                    // 5.是否有数据推过来，如果有则通知界面
                    NotificationManager nm = popService.getNotificationManager();
                    Map<Object, List<MG_UserMsgM>> msgs = new HashMap<Object, List<MG_UserMsgM>>();
                    for (int i = 0; i < mums.size(); i++) {
                        MG_UserMsgM msg = mums.get(i);
                        // Desc中的Tag用于区分推送消息的类别
                        String popDesc = msg.getDesc();
                        int msgtype = msg.getMsgType();
                        // Bluetooth-loss alarms are recognised from the text in either script. The
                        // Desc is then rewritten to the Bluetooth tag, so the alarm is grouped
                        // under that tag.
                        if (msg.getContext() != null && (msg.getContext().contains("蓝牙丢失报警") || msg.getContext().contains("藍牙丟失報警"))) {
                            msg.setDesc("[SHX520_0088_Bluetooth_disconnect]");
                            logger.error("Bluetooth_disconnect", "******************Bluetooth_disconnect*********************");
                            popDesc = msg.getDesc();
                        }
                        // Tagged rows are grouped under their Desc string, and untagged rows of
                        // type 1 or 2 under their Integer type. Any other row is saved but not
                        // notified. For example, three Location rows and one type-1 row make two
                        // groups and two notifications.
                        if ("[SHX520_004_Location]".equals(popDesc) || "[SHX520_0081_StepData]".equals(popDesc) || "[SHX520_0083_Temperature]".equals(popDesc) || "[SHX520_0084_Cow]".equals(popDesc) || "[SHX520_434B_Voice]".equals(popDesc) || "[SHX520_0088_Bluetooth_disconnect]".equals(popDesc)) {
                            // Bluetooth rows keep their own message type; the other tagged rows
                            // are saved with -2.
                            if (!"[SHX520_0088_Bluetooth_disconnect]".equals(popDesc)) {
                                // 带Tag的消息(蓝牙丢失除外)类型记为-2
                                msg.setMsgType(-2);
                            }

                            List<MG_UserMsgM> tmp;
                            if (msgs.containsKey(popDesc)) {
                                tmp = msgs.get(popDesc);
                            } else {
                                tmp = new ArrayList<MG_UserMsgM>();
                            }
                            tmp.add(msg);
                            msgs.put(popDesc, tmp);
                        } else if (msgtype == 1 || msgtype == 2) {
                            List<MG_UserMsgM> tmp;
                            if (msgs.containsKey(msgtype)) {
                                tmp = msgs.get(msgtype);
                            } else {
                                tmp = new ArrayList<MG_UserMsgM>();
                            }
                            tmp.add(msg);
                            msgs.put(msgtype, tmp);
                        }
                    }
                    // 保存数据
                    logger.debug("PopMessageService 保存到数据库...");
                    // All rows are inserted at once, the ungrouped ones included, after the type
                    // changes above and before any notification.
                    dao.insertAll(mums);
                    logger.debug("PopMessageService 保存数据完毕!");
                    // HashMap iteration order is not defined, so groups are not notified in
                    // arrival order.
                    for (Object type : msgs.keySet()) {
                        List<MG_UserMsgM> ms = msgs.get(type);
                        //最后一个相当于是最新的。
                        MG_UserMsgM message = ms.get(ms.size() - 1);
                        @SuppressWarnings("rawtypes")
                        Class targetActivity = null;
                        @SuppressWarnings("rawtypes")
                        Class targetFragment = null;
                        // The target depends on the screen in front. MainActivity gets a fragment
                        // for Location, StepData, Temperature, Voice and Bluetooth. Cow only ever
                        // targets PopMessageActivity, and Voice opens VoicePushActivity only when
                        // DeviceTypeID is 36.
                        if ("[SHX520_004_Location]".equals(type)) {
                            if (MainActivity.class.getName().equals(curActivityName)) {
                                targetActivity = MainActivity.class;
                                targetFragment = MapFragment.class;
                            } else if (PopMessageActivity.class.getName().equals(curActivityName)) {
                                targetActivity = PopMessageActivity.class;
                            }
                        } else if ("[SHX520_0081_StepData]".equals(type)) {
                            if (MainActivity.class.getName().equals(curActivityName)) {
                                targetActivity = MainActivity.class;
                                targetFragment = PedometerFragment.class;
                            } else if (PopMessageActivity.class.getName().equals(curActivityName)) {
                                targetActivity = PopMessageActivity.class;
                            }
                        } else if ("[SHX520_0083_Temperature]".equals(type)) {
                            if (MainActivity.class.getName().equals(curActivityName)) {
                                targetActivity = MainActivity.class;
                                targetFragment = TemperatureFragment.class;
                            } else if (PopMessageActivity.class.getName().equals(curActivityName)) {
                                targetActivity = PopMessageActivity.class;
                            }
                        } else if ("[SHX520_0084_Cow]".equals(type)) {

                            if (PopMessageActivity.class.getName().equals(curActivityName)) {
                                targetActivity = PopMessageActivity.class;
                            }
                        } else if ("[SHX520_434B_Voice]".equals(type)) {
                            Integer DeviceTypeID = ManbuConfig.getFromConfig(context, "DeviceTypeID", Integer.class);

                            if (MainActivity.class.getName().equals(curActivityName)) {
                                targetActivity = MainActivity.class;
                                targetFragment = MapFragment.class;
                            } else if (PopMessageActivity.class.getName().equals(curActivityName)) {
                                targetActivity = PopMessageActivity.class;
                            } else if (VoicePushActivity.class.getName().equals(curActivityName) && DeviceTypeID != null && DeviceTypeID == 36) {
                                targetActivity = VoicePushActivity.class;
                            }

                        } else if ("[SHX520_0088_Bluetooth_disconnect]".equals(message.getDesc())) {
                            if (MainActivity.class.getName().equals(curActivityName)) {
                                targetActivity = MainActivity.class;
                                targetFragment = MapFragment.class;
                            } else if (PopMessageActivity.class.getName().equals(curActivityName)) {
                                targetActivity = PopMessageActivity.class;
                            }
                        }
                        // When PopMessageActivity is in front it overrides any other choice, so
                        // untagged type 1 and 2 groups also reach it there.
                        if (PopMessageActivity.class.getName().equals(curActivityName)) {
                            targetActivity = PopMessageActivity.class;
                        }
                        Notification n = popService.createNotification();
                        String title = message.getTitle();
                        String text = message.getContext();

                        // The notification always opens PopMessageActivity, carrying the latest
                        // message, the chosen targets and the group key.
                        Intent intent = new Intent(popService, PopMessageActivity.class);
                        intent.putExtra("NotificationBarPopMessage", message);
                        intent.putExtra("TargetFragment", targetFragment);
                        intent.putExtra("TargetActivity", targetActivity);
                        intent.putExtra("type", (Serializable) type);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The Bluetooth group plays a bundled alarm sound; every other group uses
                        // the default sound.
                        if("[SHX520_0088_Bluetooth_disconnect]".equals(type)){
                            n.sound= Uri.parse("android.resource://"+ManbuConfig.APP_PACKAGE_NAME +"/raw/bluetooth_disconnected_alarm");
                        } else {
                            n.defaults |= Notification.DEFAULT_SOUND;
                        }

                        // The channel is the alarm channel when a sound Uri is set, as it is for
                        // the Bluetooth group, and the normal channel otherwise.
                        n = Notification.Builder.recoverBuilder(popService, n).setContentTitle(title).setContentText(text).setChannelId(n.sound != null ? PopMessageService.ALARM_CHANNEL_ID : PopMessageService.CHANNEL_ID).setContentIntent(PendingIntent.getActivity(popService, popService.getNotificationId() + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
                        int notifyId = popService.getNotificationId();
                        // The id moves forward by one and notify uses the new id, so each group
                        // gets its own notification, and its own PendingIntent (same request code).
                        popService.setNotificationId(notifyId + 1);
                        logger.debug("通知推送的消息:" + message);
                        nm.notify(notifyId + 1, n);
                        // 显示在Activity上
                        if (targetActivity != null) {
                            // The clone is retargeted to the screen in front and carries the whole
                            // group list in place of the single message.
                            intent = (Intent) intent.clone();
                            intent.setClass(popService, targetActivity);
                            intent.removeExtra("NotificationBarPopMessage");
                            intent.putExtra("RealTimeUpdatePopMessages", (Serializable) ms);
                            intent.putExtra("type", (Serializable) type);
                            popService.startActivity(intent);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            logger.error("getPopMessage()", e);
        }
        // Every path returns the arguments map unchanged.
        return arguments;
    }

}
