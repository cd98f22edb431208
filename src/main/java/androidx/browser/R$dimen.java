/*
 * Holds int identifiers for dimension resources as public static final fields that other code
 * passes to resource lookups. Most get their value inline; two are left blank and assigned in the
 * static block, which has the same final value but changes how the compiler treats them.
 */
package androidx.browser;

public final class R$dimen {
    /**
     * Left blank and set in the static block below, so this field is not a compile-time constant:
     * code in other classes reads it at run time instead of copying the number in when it is
     * compiled.
     */
    public static final int browser_actions_context_menu_max_width;

    public static final int browser_actions_context_menu_min_padding;

    public static final int compat_button_inset_horizontal_material = 2131165275;
    public static final int compat_button_inset_vertical_material = 2131165276;
    public static final int compat_button_padding_horizontal_material = 2131165277;
    public static final int compat_button_padding_vertical_material = 2131165278;
    public static final int compat_control_corner_material = 2131165279;
    public static final int compat_notification_large_icon_max_height = 2131165280;
    public static final int compat_notification_large_icon_max_width = 2131165281;
    public static final int notification_action_icon_size = 2131165411;
    public static final int notification_action_text_size = 2131165412;
    public static final int notification_big_circle_margin = 2131165413;
    public static final int notification_content_margin_start = 2131165414;
    public static final int notification_large_icon_height = 2131165415;
    public static final int notification_large_icon_width = 2131165416;
    public static final int notification_main_column_padding_top = 2131165417;
    public static final int notification_media_narrow_margin = 2131165418;
    public static final int notification_right_icon_size = 2131165419;
    public static final int notification_right_side_padding_top = 2131165420;
    public static final int notification_small_icon_background_padding = 2131165421;
    public static final int notification_small_icon_size_as_large = 2131165422;
    public static final int notification_subtext_size = 2131165423;
    public static final int notification_top_pad = 2131165424;
    public static final int notification_top_pad_large_text = 2131165425;

    static {
        // Runs once when the class is first initialised; each blank final field must be assigned
        // exactly once here or the class does not compile.
        browser_actions_context_menu_max_width = 2131165270;
        browser_actions_context_menu_min_padding = 2131165271;
    }
}
