package app.core;

/**
 * Every network address and port the app sends to, in one place. The defaults are the values the
 * app uses on a phone; tests and the start command point them at the stand-ins on 127.0.0.1.
 */
public abstract class AppSettings {

    /** Where DataProvider sends its discovery query: a broadcast on the phone's network. */
    public static String discoveryAddress = "255.255.255.255";

    /**
     * UDP port of the clocks for commands (FirmwareManager) and discovery (DataProvider). The
     * code names none; 8408 is the number of the clocks' TCP command port.
     */
    public static int devicePort = 8408;

    /** The clock's own hotspot, reached while the phone is joined to it (TcpSocketClient). */
    public static String clockHotspotAddress = "192.168.4.1";

    /** TCP command port of the clocks (TcpSocketClient). */
    public static int deviceTcpPort = 8408;

    /** Phone TCP port a clock reports itself to once it has joined the network (DeviceConfigManager). */
    public static int newDeviceReportPort = 18267;

    /** Where SmartConfig sends in broadcast mode. */
    public static String smartConfigBroadcastAddress = "255.255.255.255";

    /** Where SmartConfig sends in multicast mode (a group in 234.0.0.0/8). */
    public static String smartConfigMulticastAddress = "234.1.1.1";

    /** UDP port SmartConfig sends to (task.ConfigEngine). */
    public static int smartConfigPort = 7001;

    /** Phone UDP port where the clocks answer SmartConfig (task.ConfigEngine). */
    public static int smartConfigReplyPort = 18266;

    /**
     * Base address of the app's web service (latest app version). The code names none; this
     * placeholder reaches nothing until it is set.
     */
    public static String webServiceUrl = "https://ledwifiweather.invalid";

    /** The privacy policy page (PrivacyActivity appends the privacyType value). */
    public static String privacyPolicyUrl = "https://policy.example/privacy/content?privacyType=";

    /** App store web page the rate button opens when no app takes market: links (Main2Activity). */
    public static String appStoreWebUrl = "https://zhushou.360.cn/detail/index/soft_id/3790524?recrefer=SE_D_WifiClock";
}
