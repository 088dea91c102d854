/*
 * Gives each remote interface name an integer id when the class loads, and keeps a reverse table
 * so getApi can turn an id back into its name. Each id is the name's String.hashCode() plus 10000.
 * The ids are computed once, in static field order. They are therefore the same for the same name
 * on every run, but they change if a name's spelling changes.
 */
package cn.dalridex.safewatch.config;

import android.util.SparseArray;

public class Api {
    /**
     * Maps each id to its name. It is declared before the constants because static fields
     * initialize in text order; if it came later, generateApiId would find it still null and
     * throw.
     */
    private final static SparseArray<String> store = new SparseArray<String>();

    // 以名称的哈希值生成接口ID，并登记ID对应的名称
    private static int generateApiId(String name) {
        // Example: "Login".hashCode() is 73596745, so Login gets 73606745. Int addition wraps, so
        // a hash within 10000 of Integer.MAX_VALUE gives a negative id. Two names with equal
        // hashes share one id, and the later put replaces the name stored for it.
        int id = name.hashCode() + 10000;
        store.put(id, name);
        return id;
    }

    /**
     * Each constant holds the id made from the exact string given, spelling included, and getApi
     * returns that same string.
     */
    public static final int Login = generateApiId("Login");
    public final static int GetDeviceDetial = generateApiId("GetDeviceDetial");
    public final static int SHX5200SetAlarmclock = generateApiId("SHX5200SetAlarmclock");
    public final static int SHX520SearchCOW = generateApiId("SHX520SearchCOW");
    public final static int SHX520UpdateEnterCampusTime = generateApiId("SHX520UpdateEnterCampusTime");
    public final static int SHX520UpdateLeaveCampusTime = generateApiId("SHX520UpdateLeaveCampusTime");
    public final static int SHX520StartRecord = generateApiId("SHX520StartRecord");
    public final static int SaveAndroidToken = generateApiId("SaveAndroidToken");
    public final static int GetDeviceList = generateApiId("GetDeviceList");
    public final static int SHX520Getalarmclock = generateApiId("SHX520Getalarmclock");
    public final static int SHX520StartStep = generateApiId("SHX520StartStep");

    public final static int GetSHX009PedometerCur = generateApiId("GetSHX009PedometerCur");
    public static final int SHX009Resetdometer = generateApiId("SHX009Resetdometer");

    public static final int GetSHX009PedometerReport = generateApiId("GetSHX009PedometerReport");


    public final static int SHX520FindDevice = generateApiId("SHX520FindDevice");
    public final static int SHX520SigleAddressQuery = generateApiId("SHX520SigleAddressQuery");
    public final static int SHX520SetListenNo = generateApiId("SHX520SetListenNo");
    public final static int SHX520SetInterval = generateApiId("SHX520SetInterval");
    public final static int SHX520GetPhoneconfig = generateApiId("SHX520GetPhoneconfig");
    public final static int SHX520BluetoothControl = generateApiId("SHX520BluetoothControl");
    public final static int SHX520FireWallSetting = generateApiId("SHX520FireWallSetting");
    public final static int SHX520SetTimeZone = generateApiId("SHX520SetTimeZone");
    public final static int SHX520SetWorkMode = generateApiId("SHX520SetWorkMode");
    public final static int getPopMessage = generateApiId("getPopMessage");
    public final static int queryMessage = generateApiId("queryMessage");
    public final static int getUnReadMessage = generateApiId("getUnReadMessage");
    public final static int markMessageHasRead = generateApiId("markMessageHasRead");
    public final static int sendMessage = generateApiId("sendMessage");
    public final static int UpdateDeviceName = generateApiId("UpdateDeviceName");

    public final static int SHX520SetManyPhoneConfig = generateApiId("SHX520SetManyPhoneConfig");
    public final static int SaveOrUpdateGeography = generateApiId("SaveOrUpdateGeography");
    public final static int SearchDevice_Geography = generateApiId("SearchDevice_Geography");
    public final static int DeleteGeography = generateApiId("DeleteGeography");
    public final static int SHX520CowNotiControl = generateApiId("SHX520CowNotiControl");

    public final static int SHX520StartTemperatureTest = generateApiId("SHX520StartTemperatureTest");
    public final static int SHX520GetTemperature = generateApiId("SHX520GetTemperature");
    public final static int GetSHX520_Config = generateApiId("GetSHX520_Config");
    public final static int Search_SHX520ParentChildInteraction = generateApiId("Search_SHX520ParentChildInteraction");
    public final static int SHX520ParentChildInteraction = generateApiId("SHX520ParentChildInteraction");
    public final static int SHX520CancelParentChildInteraction = generateApiId("SHX520CancelParentChildInteraction");
    public final static int SHX520RFIDControl = generateApiId("SHX520RFIDControl");
    public final static int SHX520Factory = generateApiId("SHX520Factory");

    public static final int UpdatePassword = generateApiId("UpdatePassword");
    public static final int GetMobileDevicAndLocation = generateApiId("GetMobileDevicAndLocation");

    public static final int SHX520GetStepCount = generateApiId("SHX520GetStepCount");
    public static final int GetDeviceOnlineState = generateApiId("GetDeviceOnlineState");

    public final static int WeiXin_VailUser = generateApiId("WeiXin_VailUser");
    public final static int WeiXin_RemoveAllUser = generateApiId("WeiXin_RemoveAllUser");
    public final static int WeiXin_LoginUser = generateApiId("WeiXin_LoginUser");
    public final static int SHX520SendTextMsg = generateApiId("SHX520SendTextMsg");
    public final static int SHX520RemotePowerSet = generateApiId("SHX520RemotePowerSet");
    public final static int SHX520SetSleepTime = generateApiId("SHX520SetSleepTime");


    /**
     * Returns the name registered for the id. An id that no constant produced gives null, since
     * SparseArray.get returns null for a missing key.
     */
    public static String getApi(int apiId) {
        return store.get(apiId);
    }
}
