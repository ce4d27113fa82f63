package com.akexorcist.screenshotdetection;

public final class R {
    public static final class attr {
        public static final int font = 2130903158;
        public static final int fontProviderAuthority = 2130903160;
        public static final int fontProviderCerts = 2130903161;
        public static final int fontProviderFetchStrategy = 2130903162;
        public static final int fontProviderFetchTimeout = 2130903163;
        public static final int fontProviderPackage = 2130903164;
        public static final int fontProviderQuery = 2130903165;
        public static final int fontStyle = 2130903167;
        public static final int fontWeight = 2130903169;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034189;
        public static final int notification_icon_bg_color = 2131034190;
        public static final int notification_material_background_media_default_color = 2131034191;
        public static final int primary_text_default_material_dark = 2131034196;
        public static final int ripple_material_light = 2131034201;
        public static final int secondary_text_default_material_dark = 2131034202;
        public static final int secondary_text_default_material_light = 2131034203;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099723;
        public static final int compat_button_inset_vertical_material = 2131099724;
        public static final int compat_button_padding_horizontal_material = 2131099725;
        public static final int compat_button_padding_vertical_material = 2131099726;
        public static final int compat_control_corner_material = 2131099727;
        public static final int notification_action_icon_size = 2131099749;
        public static final int notification_action_text_size = 2131099750;
        public static final int notification_big_circle_margin = 2131099751;
        public static final int notification_content_margin_start = 2131099752;
        public static final int notification_large_icon_height = 2131099753;
        public static final int notification_large_icon_width = 2131099754;
        public static final int notification_main_column_padding_top = 2131099755;
        public static final int notification_media_narrow_margin = 2131099756;
        public static final int notification_right_icon_size = 2131099757;
        public static final int notification_right_side_padding_top = 2131099758;
        public static final int notification_small_icon_background_padding = 2131099759;
        public static final int notification_small_icon_size_as_large = 2131099760;
        public static final int notification_subtext_size = 2131099761;
        public static final int notification_top_pad = 2131099762;
        public static final int notification_top_pad_large_text = 2131099763;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165313;
        public static final int notification_bg = 2131165314;
        public static final int notification_bg_low = 2131165315;
        public static final int notification_bg_low_normal = 2131165316;
        public static final int notification_bg_low_pressed = 2131165317;
        public static final int notification_bg_normal = 2131165318;
        public static final int notification_bg_normal_pressed = 2131165319;
        public static final int notification_icon_background = 2131165320;
        public static final int notification_template_icon_bg = 2131165321;
        public static final int notification_template_icon_low_bg = 2131165322;
        public static final int notification_tile_bg = 2131165323;
        public static final int notify_panel_notification_icon_bg = 2131165324;
    }

    public static final class id {
        public static final int action0 = 2131230759;
        public static final int action_container = 2131230767;
        public static final int action_divider = 2131230769;
        public static final int action_image = 2131230770;
        public static final int action_text = 2131230776;
        public static final int actions = 2131230777;
        public static final int async = 2131230785;
        public static final int blocking = 2131230788;
        public static final int cancel_action = 2131230793;
        public static final int chronometer = 2131230800;
        public static final int end_padder = 2131230822;
        public static final int forever = 2131230843;
        public static final int icon = 2131230847;
        public static final int icon_group = 2131230848;
        public static final int info = 2131230854;
        public static final int italic = 2131230855;
        public static final int line1 = 2131230863;
        public static final int line3 = 2131230864;
        public static final int media_actions = 2131230871;
        public static final int normal = 2131230877;
        public static final int notification_background = 2131230878;
        public static final int notification_main_column = 2131230879;
        public static final int notification_main_column_container = 2131230880;
        public static final int right_icon = 2131230892;
        public static final int right_side = 2131230893;
        public static final int status_bar_latest_event_content = 2131230923;
        public static final int text = 2131230940;
        public static final int text2 = 2131230941;
        public static final int time = 2131230945;
        public static final int title = 2131230946;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296258;
        public static final int status_bar_notification_info_maxnum = 2131296261;
    }

    public static final class layout {
        public static final int notification_action = 2131361827;
        public static final int notification_action_tombstone = 2131361828;
        public static final int notification_media_action = 2131361829;
        public static final int notification_media_cancel_action = 2131361830;
        public static final int notification_template_big_media = 2131361831;
        public static final int notification_template_big_media_custom = 2131361832;
        public static final int notification_template_big_media_narrow = 2131361833;
        public static final int notification_template_big_media_narrow_custom = 2131361834;
        public static final int notification_template_custom_big = 2131361835;
        public static final int notification_template_icon_group = 2131361836;
        public static final int notification_template_lines_media = 2131361837;
        public static final int notification_template_media = 2131361838;
        public static final int notification_template_media_custom = 2131361839;
        public static final int notification_template_part_chronometer = 2131361840;
        public static final int notification_template_part_time = 2131361841;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131558503;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624172;
        public static final int TextAppearance_Compat_Notification_Info = 2131624173;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131624174;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624175;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624176;
        public static final int TextAppearance_Compat_Notification_Media = 2131624177;
        public static final int TextAppearance_Compat_Notification_Time = 2131624178;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131624179;
        public static final int TextAppearance_Compat_Notification_Title = 2131624180;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131624181;
        public static final int Widget_Compat_NotificationActionContainer = 2131624290;
        public static final int Widget_Compat_NotificationActionText = 2131624291;
    }

    public static final class styleable {
        public static final int[] FontFamily = {
                2130903160, 2130903161, 2130903162, 2130903163, 2130903164, 2130903165,
                2130903166
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderSystemFontFamily = 6;
        public static final int[] FontFamilyFont = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130903158,
                2130903167, 2130903168, 2130903169, 2130903309
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
    }
}
