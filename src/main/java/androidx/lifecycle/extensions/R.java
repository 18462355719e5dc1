package androidx.lifecycle.extensions;

/*
 * Class for storing references to resources provided by <this package>.
 */
public final class R {
  private R() {}

  public static final class anim {
    public static int fragment_fast_out_extra_slow_in = 0x7f01001e;

    private anim() {}
  }

  public static final class attr {
    public static int alpha = 0x7f040030;

    public static int font = 0x7f0401f9;

    public static int fontProviderAuthority = 0x7f0401fb;

    public static int fontProviderCerts = 0x7f0401fc;

    public static int fontProviderFetchStrategy = 0x7f0401fd;

    public static int fontProviderFetchTimeout = 0x7f0401fe;

    public static int fontProviderPackage = 0x7f0401ff;

    public static int fontProviderQuery = 0x7f040200;

    public static int fontStyle = 0x7f040202;

    public static int fontVariationSettings = 0x7f040203;

    public static int fontWeight = 0x7f040204;

    public static int ttcIndex = 0x7f040500;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 0x7f060103;

    public static int notification_icon_bg_color = 0x7f060104;

    public static int ripple_material_light = 0x7f06014e;

    public static int secondary_text_default_material_light = 0x7f060154;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f07005c;

    public static int compat_button_inset_vertical_material = 0x7f07005d;

    public static int compat_button_padding_horizontal_material = 0x7f07005e;

    public static int compat_button_padding_vertical_material = 0x7f07005f;

    public static int compat_control_corner_material = 0x7f070060;

    public static int compat_notification_large_icon_max_height = 0x7f070061;

    public static int compat_notification_large_icon_max_width = 0x7f070062;

    public static int notification_action_icon_size = 0x7f070927;

    public static int notification_action_text_size = 0x7f070928;

    public static int notification_big_circle_margin = 0x7f070929;

    public static int notification_content_margin_start = 0x7f07092a;

    public static int notification_large_icon_height = 0x7f07092b;

    public static int notification_large_icon_width = 0x7f07092c;

    public static int notification_main_column_padding_top = 0x7f07092d;

    public static int notification_media_narrow_margin = 0x7f07092e;

    public static int notification_right_icon_size = 0x7f07092f;

    public static int notification_right_side_padding_top = 0x7f070930;

    public static int notification_small_icon_background_padding = 0x7f070931;

    public static int notification_small_icon_size_as_large = 0x7f070932;

    public static int notification_subtext_size = 0x7f070933;

    public static int notification_top_pad = 0x7f070934;

    public static int notification_top_pad_large_text = 0x7f070935;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 0x7f0801f7;

    public static int notification_bg = 0x7f0801f8;

    public static int notification_bg_low = 0x7f0801f9;

    public static int notification_bg_low_normal = 0x7f0801fa;

    public static int notification_bg_low_pressed = 0x7f0801fb;

    public static int notification_bg_normal = 0x7f0801fc;

    public static int notification_bg_normal_pressed = 0x7f0801fd;

    public static int notification_icon_background = 0x7f0801fe;

    public static int notification_template_icon_bg = 0x7f0801ff;

    public static int notification_template_icon_low_bg = 0x7f080200;

    public static int notification_tile_bg = 0x7f080201;

    public static int notify_panel_notification_icon_bg = 0x7f080202;

    private drawable() {}
  }

  public static final class id {
    public static int accessibility_action_clickable_span = 0x7f09001f;

    public static int accessibility_custom_action_0 = 0x7f090020;

    public static int accessibility_custom_action_1 = 0x7f090021;

    public static int accessibility_custom_action_10 = 0x7f090022;

    public static int accessibility_custom_action_11 = 0x7f090023;

    public static int accessibility_custom_action_12 = 0x7f090024;

    public static int accessibility_custom_action_13 = 0x7f090025;

    public static int accessibility_custom_action_14 = 0x7f090026;

    public static int accessibility_custom_action_15 = 0x7f090027;

    public static int accessibility_custom_action_16 = 0x7f090028;

    public static int accessibility_custom_action_17 = 0x7f090029;

    public static int accessibility_custom_action_18 = 0x7f09002a;

    public static int accessibility_custom_action_19 = 0x7f09002b;

    public static int accessibility_custom_action_2 = 0x7f09002c;

    public static int accessibility_custom_action_20 = 0x7f09002d;

    public static int accessibility_custom_action_21 = 0x7f09002e;

    public static int accessibility_custom_action_22 = 0x7f09002f;

    public static int accessibility_custom_action_23 = 0x7f090030;

    public static int accessibility_custom_action_24 = 0x7f090031;

    public static int accessibility_custom_action_25 = 0x7f090032;

    public static int accessibility_custom_action_26 = 0x7f090033;

    public static int accessibility_custom_action_27 = 0x7f090034;

    public static int accessibility_custom_action_28 = 0x7f090035;

    public static int accessibility_custom_action_29 = 0x7f090036;

    public static int accessibility_custom_action_3 = 0x7f090037;

    public static int accessibility_custom_action_30 = 0x7f090038;

    public static int accessibility_custom_action_31 = 0x7f090039;

    public static int accessibility_custom_action_4 = 0x7f09003a;

    public static int accessibility_custom_action_5 = 0x7f09003b;

    public static int accessibility_custom_action_6 = 0x7f09003c;

    public static int accessibility_custom_action_7 = 0x7f09003d;

    public static int accessibility_custom_action_8 = 0x7f09003e;

    public static int accessibility_custom_action_9 = 0x7f09003f;

    public static int action_container = 0x7f090057;

    public static int action_divider = 0x7f090059;

    public static int action_image = 0x7f09005b;

    public static int action_text = 0x7f090061;

    public static int actions = 0x7f090062;

    public static int async = 0x7f0900ae;

    public static int blocking = 0x7f0900c6;

    public static int chronometer = 0x7f09010b;

    public static int dialog_button = 0x7f09015e;

    public static int forever = 0x7f0901bb;

    public static int fragment_container_view_tag = 0x7f0901bd;

    public static int icon = 0x7f0901e6;

    public static int icon_group = 0x7f0901e9;

    public static int info = 0x7f0901f6;

    public static int italic = 0x7f0901fd;

    public static int line1 = 0x7f090240;

    public static int line3 = 0x7f090242;

    public static int normal = 0x7f0902e3;

    public static int notification_background = 0x7f0902e7;

    public static int notification_main_column = 0x7f0902e8;

    public static int notification_main_column_container = 0x7f0902e9;

    public static int right_icon = 0x7f090363;

    public static int right_side = 0x7f090367;

    public static int tag_accessibility_actions = 0x7f090418;

    public static int tag_accessibility_clickable_spans = 0x7f090419;

    public static int tag_accessibility_heading = 0x7f09041a;

    public static int tag_accessibility_pane_title = 0x7f09041b;

    public static int tag_screen_reader_focusable = 0x7f09041f;

    public static int tag_transition_group = 0x7f090421;

    public static int tag_unhandled_key_event_manager = 0x7f090422;

    public static int tag_unhandled_key_listeners = 0x7f090423;

    public static int text = 0x7f09042a;

    public static int text2 = 0x7f09042b;

    public static int time = 0x7f090454;

    public static int title = 0x7f09045d;

    public static int visible_removing_fragment_view_tag = 0x7f0904e7;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f0a001c;

    private integer() {}
  }

  public static final class layout {
    public static int custom_dialog = 0x7f0c0059;

    public static int notification_action = 0x7f0c0128;

    public static int notification_action_tombstone = 0x7f0c0129;

    public static int notification_template_custom_big = 0x7f0c012b;

    public static int notification_template_icon_group = 0x7f0c012c;

    public static int notification_template_part_chronometer = 0x7f0c012d;

    public static int notification_template_part_time = 0x7f0c012e;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 0x7f11017e;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f120176;

    public static int TextAppearance_Compat_Notification_Info = 0x7f120177;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f120178;

    public static int TextAppearance_Compat_Notification_Time = 0x7f120179;

    public static int TextAppearance_Compat_Notification_Title = 0x7f12017a;

    public static int Widget_Compat_NotificationActionContainer = 0x7f120262;

    public static int Widget_Compat_NotificationActionText = 0x7f120263;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 0x00000003;

    public static int ColorStateListItem_android_alpha = 0x00000001;

    public static int ColorStateListItem_android_color = 0x00000000;

    public static int ColorStateListItem_android_lStar = 0x00000002;

    public static int ColorStateListItem_lStar = 0x00000004;

    public static int FontFamilyFont_android_font = 0x00000000;

    public static int FontFamilyFont_android_fontStyle = 0x00000002;

    public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;

    public static int FontFamilyFont_android_fontWeight = 0x00000001;

    public static int FontFamilyFont_android_ttcIndex = 0x00000003;

    public static int FontFamilyFont_font = 0x00000005;

    public static int FontFamilyFont_fontStyle = 0x00000006;

    public static int FontFamilyFont_fontVariationSettings = 0x00000007;

    public static int FontFamilyFont_fontWeight = 0x00000008;

    public static int FontFamilyFont_ttcIndex = 0x00000009;

    public static int FontFamily_fontProviderAuthority = 0x00000000;

    public static int FontFamily_fontProviderCerts = 0x00000001;

    public static int FontFamily_fontProviderFetchStrategy = 0x00000002;

    public static int FontFamily_fontProviderFetchTimeout = 0x00000003;

    public static int FontFamily_fontProviderPackage = 0x00000004;

    public static int FontFamily_fontProviderQuery = 0x00000005;

    public static int FontFamily_fontProviderSystemFontFamily = 0x00000006;

    public static int FragmentContainerView_android_name = 0x00000000;

    public static int FragmentContainerView_android_tag = 0x00000001;

    public static int Fragment_android_id = 0x00000001;

    public static int Fragment_android_name = 0x00000000;

    public static int Fragment_android_tag = 0x00000002;

    public static int GradientColorItem_android_color = 0x00000000;

    public static int GradientColorItem_android_offset = 0x00000001;

    public static int GradientColor_android_centerColor = 0x00000007;

    public static int GradientColor_android_centerX = 0x00000003;

    public static int GradientColor_android_centerY = 0x00000004;

    public static int GradientColor_android_endColor = 0x00000001;

    public static int GradientColor_android_endX = 0x0000000a;

    public static int GradientColor_android_endY = 0x0000000b;

    public static int GradientColor_android_gradientRadius = 0x00000005;

    public static int GradientColor_android_startColor = 0x00000000;

    public static int GradientColor_android_startX = 0x00000008;

    public static int GradientColor_android_startY = 0x00000009;

    public static int GradientColor_android_tileMode = 0x00000006;

    public static int GradientColor_android_type = 0x00000002;

    public static int[] ColorStateListItem = new int[] {
      0x010101a5, 0x0101031f, 0x01010647, 0x7f040030, 0x7f04027b
    };

    public static int[] FontFamily = new int[] {
      0x7f0401fb, 0x7f0401fc, 0x7f0401fd, 0x7f0401fe, 0x7f0401ff, 0x7f040200, 0x7f040201
    };

    public static int[] FontFamilyFont = new int[] {
      0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0401f9, 0x7f040202, 0x7f040203, 0x7f040204, 0x7f040500
    };

    public static int[] Fragment = new int[] { 0x01010003, 0x010100d0, 0x010100d1 };

    public static int[] FragmentContainerView = new int[] { 0x01010003, 0x010100d1 };

    public static int[] GradientColor = new int[] {
      0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513
    };

    public static int[] GradientColorItem = new int[] { 0x010101a5, 0x01010514 };

    private styleable() {}
  }
}
