package com.example;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_clock_arrow_down = 2130968582;

    public static int ic_default_school_crest = 2130968583;

    public static int ic_falling = 2130968584;

    public static int ic_launcher_background = 2130968585;

    public static int ic_launcher_foreground = 2130968586;

    public static int ic_xambels_logo = 2130968587;

    public static int splash_libels_poster = 2130968601;
  }

  public static final class font {
    private font() {}

    public static int jetbrains_mono = 2131034112;

    public static int plus_jakarta_sans = 2131034113;

    public static int space_grotesk = 2131034114;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;

    public static int ic_launcher_crimson = 2131296257;

    public static int ic_launcher_emerald = 2131296258;

    public static int ic_launcher_round = 2131296259;

    public static int ic_launcher_slate = 2131296260;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;

    public static int device_admin_description = 2131361805;

    public static int exam_lockout_split_title = 2131361807;

    public static int exam_lockout_ssid_title = 2131361808;

    public static int exam_lockout_title = 2131361809;

    public static int exam_network_off_track = 2131361810;

    public static int exam_reload_button = 2131361811;

    public static int exam_unlock_proctor = 2131361812;

    public static int gate_exit_button = 2131361813;

    public static int gate_grant_location = 2131361814;

    public static int gate_last_exit_title = 2131361815;

    public static int gate_no_exit_log = 2131361816;

    public static int gate_refresh_checks = 2131361817;

    public static int gate_server_ok = 2131361818;

    public static int gate_student_log_button = 2131361819;

    public static int gate_wifi_settings = 2131361820;

    public static int password_dialog_cancel = 2131361882;

    public static int password_dialog_confirm = 2131361883;

    public static int password_dialog_placeholder = 2131361884;

    public static int password_dialog_title = 2131361885;

    public static int seb_document_expired = 2131361888;

    public static int student_log_dialog_title = 2131361894;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 2131427338;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131558400;

    public static int data_extraction_rules = 2131558401;

    public static int device_admin_exam = 2131558402;
  }
}
