package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 0x7f040038;
        public static final int font = 0x7f04027d;
        public static final int fontProviderAuthority = 0x7f04027f;
        public static final int fontProviderCerts = 0x7f040280;
        public static final int fontProviderFetchStrategy = 0x7f040282;
        public static final int fontProviderFetchTimeout = 0x7f040283;
        public static final int fontProviderPackage = 0x7f040284;
        public static final int fontProviderQuery = 0x7f040285;
        public static final int fontStyle = 0x7f040287;
        public static final int fontVariationSettings = 0x7f040288;
        public static final int fontWeight = 0x7f040289;
        public static final int ttcIndex = 0x7f040613;

        private attr() {}
    }
    public static final class color {
        public static final int notification_action_color_filter = 0x7f0603d2;
        public static final int notification_icon_bg_color = 0x7f0603d3;
        public static final int ripple_material_light = 0x7f0603de;
        public static final int secondary_text_default_material_light = 0x7f0603e0;

        private color() {}
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f07005d;
        public static final int compat_button_inset_vertical_material = 0x7f07005e;
        public static final int compat_button_padding_horizontal_material = 0x7f07005f;
        public static final int compat_button_padding_vertical_material = 0x7f070060;
        public static final int compat_control_corner_material = 0x7f070061;
        public static final int compat_notification_large_icon_max_height = 0x7f070062;
        public static final int compat_notification_large_icon_max_width = 0x7f070063;
        public static final int notification_action_icon_size = 0x7f070465;
        public static final int notification_action_text_size = 0x7f070466;
        public static final int notification_big_circle_margin = 0x7f070467;
        public static final int notification_content_margin_start = 0x7f070468;
        public static final int notification_large_icon_height = 0x7f070469;
        public static final int notification_large_icon_width = 0x7f07046a;
        public static final int notification_main_column_padding_top = 0x7f07046b;
        public static final int notification_media_narrow_margin = 0x7f07046c;
        public static final int notification_right_icon_size = 0x7f07046d;
        public static final int notification_right_side_padding_top = 0x7f07046e;
        public static final int notification_small_icon_background_padding = 0x7f07046f;
        public static final int notification_small_icon_size_as_large = 0x7f070470;
        public static final int notification_subtext_size = 0x7f070471;
        public static final int notification_top_pad = 0x7f070472;
        public static final int notification_top_pad_large_text = 0x7f070473;

        private dimen() {}
    }
    public static final class drawable {
        public static final int notification_action_background = 0x7f080164;
        public static final int notification_bg = 0x7f080165;
        public static final int notification_bg_low = 0x7f080166;
        public static final int notification_bg_low_normal = 0x7f080167;
        public static final int notification_bg_low_pressed = 0x7f080168;
        public static final int notification_bg_normal = 0x7f080169;
        public static final int notification_bg_normal_pressed = 0x7f08016a;
        public static final int notification_icon_background = 0x7f08016b;
        public static final int notification_template_icon_bg = 0x7f08016d;
        public static final int notification_template_icon_low_bg = 0x7f08016e;
        public static final int notification_tile_bg = 0x7f08016f;
        public static final int notify_panel_notification_icon_bg = 0x7f080170;

        private drawable() {}
    }
    public static final class id {
        public static final int action_container = 0x7f0a0041;
        public static final int action_divider = 0x7f0a0044;
        public static final int action_image = 0x7f0a0046;
        public static final int action_text = 0x7f0a0053;
        public static final int actions = 0x7f0a0054;
        public static final int async = 0x7f0a006f;
        public static final int blocking = 0x7f0a0080;
        public static final int chronometer = 0x7f0a00ab;
        public static final int forever = 0x7f0a0166;
        public static final int icon = 0x7f0a0182;
        public static final int icon_group = 0x7f0a0184;
        public static final int info = 0x7f0a0198;
        public static final int italic = 0x7f0a019e;
        public static final int line1 = 0x7f0a01ab;
        public static final int line3 = 0x7f0a01ac;
        public static final int normal = 0x7f0a023d;
        public static final int notification_background = 0x7f0a023f;
        public static final int notification_main_column = 0x7f0a0240;
        public static final int notification_main_column_container = 0x7f0a0241;
        public static final int right_icon = 0x7f0a0297;
        public static final int right_side = 0x7f0a0298;
        public static final int tag_transition_group = 0x7f0a0300;
        public static final int tag_unhandled_key_event_manager = 0x7f0a0301;
        public static final int tag_unhandled_key_listeners = 0x7f0a0302;
        public static final int text = 0x7f0a0304;
        public static final int text2 = 0x7f0a0305;
        public static final int time = 0x7f0a0315;
        public static final int title = 0x7f0a0316;

        private id() {}
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f0b0050;

        private integer() {}
    }
    public static final class layout {
        public static final int notification_action = 0x7f0d0092;
        public static final int notification_action_tombstone = 0x7f0d0093;
        public static final int notification_template_custom_big = 0x7f0d0094;
        public static final int notification_template_icon_group = 0x7f0d0095;
        public static final int notification_template_part_chronometer = 0x7f0d0096;
        public static final int notification_template_part_time = 0x7f0d0097;

        private layout() {}
    }
    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f130470;

        private string() {}
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f140285;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f140286;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f140287;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f140288;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f140289;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f14049f;
        public static final int Widget_Compat_NotificationActionText = 0x7f1404a0;

        private style() {}
    }
    public static final class styleable {
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_type = 2;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int[] ColorStateListItem = { 0x010101a5, 0x0101031f, 0x01010647, 0x7f040038, 0x7f040308 };
        public static final int[] FontFamily = { 0x7f04027f, 0x7f040280, 0x7f040281, 0x7f040282, 0x7f040283, 0x7f040284, 0x7f040285, 0x7f040286 };
        public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f04027d, 0x7f040287, 0x7f040288, 0x7f040289, 0x7f040613 };
        public static final int[] GradientColor = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
        public static final int[] GradientColorItem = { 0x010101a5, 0x01010514 };

        private styleable() {}
    }
}
