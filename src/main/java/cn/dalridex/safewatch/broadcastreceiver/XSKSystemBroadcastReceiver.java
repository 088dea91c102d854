/*
 * Starts or stops PopMessageService in response to system broadcasts. On a connectivity change,
 * when message push is switched on in config, the service is started if the network is available
 * and stopped if it is not. Any other broadcast is read for an integer OPTION extra: 1 restarts
 * the service only if it is not already running and the device is connected, and 2 stops it.
 * Before each start or stop, the static PopMessageService.isRunning flag is set, and the push
 * polling in ApiAction reads that flag.
 */
package cn.dalridex.safewatch.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ActivityTracker;
import cn.dalridex.safewatch.database.Logger;
import cn.dalridex.safewatch.database.LoggerFactory;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.service.PopMessageService;

public class XSKSystemBroadcastReceiver extends BroadcastReceiver {
    Logger log = LoggerFactory.getLogger(this);
    public static final String receiverName = ManbuConfig.APP_PACKAGE_NAME + ".broadcastReceiver.XSKSystemBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("XSKSystemBroadcastReceiver", "XSKSystemBroadcastReceive接收到广播");
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            //
            // 网络连接变化时，按网络状态启动或停止推消息服务
            //
            Boolean isMessagePush = ManbuConfig.getFromConfig(context, "isMessagePush", Boolean.class);
            //设置成开启时
            if (isMessagePush != null && isMessagePush) {
                // 网络可用的情况下，启动推消息服务
                if (WebServiceClient.isNetworkAvailable(context)) {
                    // The flag is set before startService, so the polling code sees it as on when
                    // it first runs.
                    PopMessageService.isRunning = true;
                    Intent service = new Intent(context, PopMessageService.class);
                    service.addCategory("android.intent.category.default");
                    log.debug("XSKSystemBroadcastReceiver", "启动PopMessageService...");
                    context.startService(service);
                } else {
                    PopMessageService.isRunning = false;
                    Intent service = new Intent(context, PopMessageService.class);
                    intent.addCategory("android.intent.category.default");
                    context.stopService(service);
                }
            }
        } else {
            //
            // 根据OPTION处理推消息服务
            //
            Intent service = null;
            // A broadcast without OPTION yields -1. Like any value other than 1 or 2, it matches
            // no case and falls through to the error log below.
            switch (intent.getIntExtra("OPTION", -1)) {
                case 1:
                    //
                    // 重新启动服务
                    //
                    restartPopService(context);
                    return;
                case 2:
                    //
                    // 销毁服务
                    //
                    PopMessageService.isRunning = false;
                    log.warn("XSKSystemBroadcastReceiver", "销毁PopMessageService。。。");
                    service = new Intent(context, PopMessageService.class);
                    intent.addCategory("android.intent.category.default");
                    context.stopService(service);
                    return;
            }
            log.debug("XSKSystemBroadcastReceiver:ERROR", "没有这样的OPTION_CODE:" + intent.getIntExtra("OPTION", -1));
            return;
        }
        return;
    }

    /**
     * 检测网络是否连接:true网络正常 false网络不可用
     */
    private boolean isNetConnected(Context context) {

        // A null context falls back to the application instance, so the check can run without a
        // caller context.
        Context con = null;
        if (context == null) {
            con = ManbuApplication.getInstance();
        } else {
            con = context;
        }

        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            log.debug("NetStatus", "The net was bad!");
        }
        NetworkInfo network = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        // The device counts as connected only when an active network exists and reports
        // isConnected; no active network means disconnected.
        if (network != null && network.isConnected()) {
            isConnected = true;
            log.debug("NetStatus", "The net was connected");
        } else {
            log.debug("NetStatus", "The net was bad!");
        }

        return isConnected;

    }

    public void restartPopService(Context context) {
        // A service that is already running is left alone, so a repeated OPTION 1 broadcast does
        // not call startService again.
        if (ActivityTracker.isServiceRunning(context, PopMessageService.class)) {
            log.debug("XSKSystemBroadcastReceiver", "PopMessageService正在运行...");
        } else {
            //检测网络状态
            if (isNetConnected(context)) {
                PopMessageService.isRunning = true;
                Intent service = new Intent(context, PopMessageService.class);
                service.addCategory("android.intent.category.default");
                log.debug("XSKSystemBroadcastReceiver", "重新启动PopMessageService...");
                context.startService(service);
            }
        }
    }
}
