package com.fentalin.browser.mobile;

public final class R {
  private R() {}
  public static final class string {
    public static int app_name=0x7f0f001f;
    public static int expo_splash_screen_resize_mode=0x7f0f005b;
    public static int expo_splash_screen_status_bar_translucent=0x7f0f005c;
    public static int react_native_dev_server_ip=0x7f0f0070;
    private string() {}
  }
  public static final class style {
    public static int AppTheme=0x7f100007;
    public static int Theme_App_SplashScreen=0x7f100104;
    private style() {}
  }
  public static final class xml {
    public static int nyear_credential_provider=0x7f120002;
    private xml() {}
  }
  public static final class raw {
    public static int keep=0x7f0e0000;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=0x7f0e0001;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=0x7f0e0002;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=0x7f0e0003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f0e0004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=0x7f0e0005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=0x7f0e0006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=0x7f0e0007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=0x7f0e0008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=0x7f0e0009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=0x7f0e000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=0x7f0e000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=0x7f0e000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=0x7f0e000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f0e000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f0e000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f0e0010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=0x7f0e0011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=0x7f0e0012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=0x7f0e0013;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=0x7f0e0014;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=0x7f0e0015;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=0x7f0e0016;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f0e0017;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=0x7f0e0018;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=0x7f0e0019;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=0x7f0e001a;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=0x7f0e001b;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=0x7f0e001c;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=0x7f0e001d;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=0x7f0e001e;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=0x7f0e001f;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=0x7f0e0020;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f0e0021;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f0e0022;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f0e0023;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=0x7f0e0024;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=0x7f0e0025;
    public static int node_modules_pnpm_expovectoricons1511_e_5879f0e33e09f60bf7e81a582b2354d2_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=0x7f0e0026;
    private raw() {}
  }
  public static final class integer {
    public static int react_native_dev_server_port=0x7f0a0005;
    private integer() {}
  }
  public static final class color {
    public static int colorPrimary=0x7f06002e;
    public static int colorPrimaryDark=0x7f06002f;
    public static int iconBackground=0x7f060045;
    public static int splashscreen_background=0x7f060063;
    private color() {}
  }
  public static final class drawable {
    public static int assets_membership_basic3d=0x7f08004f;
    public static int assets_membership_gold3d=0x7f080050;
    public static int assets_membership_silver3d=0x7f080051;
    public static int assets_nyearmark=0x7f080052;
    public static int ic_launcher_background=0x7f080079;
    public static int rn_edit_text_material=0x7f08008f;
    public static int splashscreen_logo=0x7f080090;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_foreground=0x7f0d0001;
    public static int ic_launcher_round=0x7f0d0002;
    private mipmap() {}
  }
}
