package com.talsavia.app;

public final class R {

  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c001c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f07005f;
    public static int ic_stat_mic = 0x7f070060;
  }

  public static final class style {
    private style() {}

    public static int Theme_AutoRecord = 0x7f0d0112;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f0f0000;
    public static int data_extraction_rules = 0x7f0f0001;
    public static int network_security_config = 0x7f0f0002;
  }
}
