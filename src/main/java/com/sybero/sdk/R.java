package com.sybero.sdk;

public final class R {
  private R() { }
    public static final class string {
      private string() {}

      public static int RS_MSG_CUTTER_OFF = 2131558400;
      public static int RS_MSG_CUTTER_ON = 2131558401;
      public static int RS_MSG_DEVICE_BUSY = 2131558402;
      public static int RS_MSG_DEVICE_IDLE = 2131558403;
      public static int RS_MSG_ERROR_BLUETOOTH_CONNECT_FAIL = 2131558404;
      public static int RS_MSG_ERROR_CARBON_BELT_ERROR = 2131558405;
      public static int RS_MSG_ERROR_CUTTER = 2131558406;
      public static int RS_MSG_ERROR_FIRMWARE_NOT_SUPPORTED = 2131558407;
      public static int RS_MSG_ERROR_INIT_FAIL = 2131558408;
      public static int RS_MSG_ERROR_IN_MAIN_THREAD = 2131558409;
      public static int RS_MSG_ERROR_LACK_PAPER = 2131558410;
      public static int RS_MSG_ERROR_LOAD_PAPER = 2131558411;
      public static int RS_MSG_ERROR_NOT_INITIALIZED = 2131558412;
      public static int RS_MSG_ERROR_NOT_SUCH_ID_IN_TEMPLATE = 2131558413;
      public static int RS_MSG_ERROR_NO_BLUETOOTH_HARDWARE_SUPPORT = 2131558414;
      public static int RS_MSG_ERROR_NO_BLUETOOTH_PERMISSION = 2131558415;
      public static int RS_MSG_ERROR_NO_CONNECTION = 2131558416;
      public static int RS_MSG_ERROR_NO_DATA = 2131558417;
      public static int RS_MSG_ERROR_NO_USB_HARDWARE_SUPPORT = 2131558418;
      public static int RS_MSG_ERROR_NO_USB_PERMISSION = 2131558419;
      public static int RS_MSG_ERROR_NO_WIFI_HARDWARE_SUPPORT = 2131558420;
      public static int RS_MSG_ERROR_NO_WIFI_PERMISSION = 2131558421;
      public static int RS_MSG_ERROR_OFFLINE = 2131558422;
      public static int RS_MSG_ERROR_PAPER_JAM = 2131558423;
      public static int RS_MSG_ERROR_PARAMETER_INCORRECT = 2131558424;
      public static int RS_MSG_ERROR_PAUSE = 2131558425;
      public static int RS_MSG_ERROR_POSITIONING = 2131558426;
      public static int RS_MSG_ERROR_PRINTER_HOT = 2131558427;
      public static int RS_MSG_ERROR_PRINTER_UP = 2131558428;
      public static int RS_MSG_ERROR_PRINT_HEAD_ON = 2131558429;
      public static int RS_MSG_ERROR_PRINT_PAUSE = 2131558430;
      public static int RS_MSG_ERROR_RECEIVE_BYTES_ARRAY_TOO_SMALL = 2131558431;
      public static int RS_MSG_ERROR_RFID = 2131558432;
      public static int RS_MSG_ERROR_RFID_CALIBRATION = 2131558433;
      public static int RS_MSG_ERROR_RFID_NO_EPC = 2131558434;
      public static int RS_MSG_ERROR_RFID_PATCHING = 2131558435;
      public static int RS_MSG_ERROR_RFID_READ_EPC_FAIL = 2131558436;
      public static int RS_MSG_ERROR_RFID_READ_FAIL = 2131558437;
      public static int RS_MSG_ERROR_RFID_READ_TID_FAIL = 2131558438;
      public static int RS_MSG_ERROR_RFID_READ_USER_FAIL = 2131558439;
      public static int RS_MSG_ERROR_RFID_WRITE_FAIL = 2131558440;
      public static int RS_MSG_ERROR_RIBBON = 2131558441;
      public static int RS_MSG_ERROR_SEND_FAIL = 2131558442;
      public static int RS_MSG_ERROR_SHORT_PAPER = 2131558443;
      public static int RS_MSG_ERROR_STATUS = 2131558444;
      public static int RS_MSG_ERROR_TEARING_PAPER = 2131558445;
      public static int RS_MSG_ERROR_UNKNOWN = 2131558446;
      public static int RS_MSG_ERROR_USB_CONNECT_FAIL = 2131558447;
      public static int RS_MSG_ERROR_USB_ENUM_FAIL = 2131558448;
      public static int RS_MSG_ERROR_WIFI_CONNECT_FAIL = 2131558449;
      public static int RS_MSG_FAILURE = 2131558450;
      public static int RS_MSG_MAIN_STATUS = 2131558451;
      public static int RS_MSG_NO_RFID_MODULE = 2131558452;
      public static int RS_MSG_NO_WARNING = 2131558453;
      public static int RS_MSG_PANEL_SETTING = 2131558454;
      public static int RS_MSG_PAPER_TYPE_CONTINUOUS = 2131558455;
      public static int RS_MSG_PAPER_TYPE_LABEL = 2131558456;
      public static int RS_MSG_PAPER_WILL_RUN_OUT = 2131558457;
      public static int RS_MSG_PEELER_OFF = 2131558458;
      public static int RS_MSG_PEELER_ON = 2131558459;
      public static int RS_MSG_PRINTER_HAS_DATA = 2131558460;
      public static int RS_MSG_PRINTER_NO_DATA = 2131558461;
      public static int RS_MSG_PRINT_MODE_THERMAL = 2131558462;
      public static int RS_MSG_PRINT_MODE_THERMAL_TRANSFER = 2131558463;
      public static int RS_MSG_REPRINT_PROCESS = 2131558464;
      public static int RS_MSG_RETRY_INVALIDATION_PROCESS = 2131558465;
      public static int RS_MSG_RFID_AUTO_VERIFICATION = 2131558466;
      public static int RS_MSG_RFID_COMMANDS_EXECUTING = 2131558467;
      public static int RS_MSG_SENSOR_PENETRATION = 2131558468;
      public static int RS_MSG_SENSOR_REFLECTION = 2131558469;
      public static int RS_MSG_SUCCESS = 2131558470;
      public static int RS_MSG_TAG_READ_WRITE_FINISHED = 2131558471;
      public static int RS_MSG_UNREGISTER_RESULT_CODE = 2131558472;
      public static int RS_MSG_VOLTAGE_LOW = 2131558473;
      public static int RS_MSG_VOLTAGE_NORMAL = 2131558474;
      public static int RS_MSG_WARNING_STATUS = 2131558475;


    }
}
