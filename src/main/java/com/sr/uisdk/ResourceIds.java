/*
 * Copies the identifiers of this package's generated R class into nested classes named like R's
 * own groups (id, layout, string, drawable, dimen, color, array). Two extra groups,
 * NotificationIds and DimenIds, regroup some string and dimen entries by use. The unqualified R
 * resolves to the R class of the same package, com.sr.uisdk. Each field holds the same int as the
 * R entry it names, so callers use ResourceIds.id.x wherever R.id.x would go. A renamed or deleted
 * resource stops this class from compiling, which keeps every resource reference of the SDK code
 * in one place.
 */
package com.sr.uisdk;

/**
 * The recorder UI's resources, looked up in one place so the SDK code does not name R directly.
 */
public final class ResourceIds {

    /**
     * View ids.
     */
    public static final class id {
        /**
         * Field names match the resource names letter for letter, exactly as they stand, because
         * each one copies its R entry; renaming an id in the XML means renaming it here as well.
         * These ids are meant for findViewById on a view or window inflated from one of the
         * layouts below; an id that is not in that hierarchy makes findViewById return null.
         */
        public static final int autoLayout = R.id.autoLayout;
        public static final int btnLeft = R.id.btnLeft;
        public static final int btnWmPermission = R.id.btnWmPermission;
        public static final int cameraMenuLayout = R.id.cameraMenuLayout;
        public static final int cropView = R.id.cropView;
        public static final int fhdLayout = R.id.fhdLayout;
        public static final int flCover = R.id.flCover;
        public static final int float_back_home = R.id.float_back_home;
        public static final int float_camera = R.id.float_camera;
        public static final int float_camera_parent = R.id.float_camera_parent;
        public static final int float_centerMenu = R.id.float_centerMenu;
        public static final int float_sr_record = R.id.float_sr_record;
        public static final int float_tools = R.id.float_tools;
        public static final int frameLayout = R.id.frameLayout;
        public static final int hdLayout = R.id.hdLayout;
        public static final int ivCameraClose = R.id.ivCameraClose;
        public static final int ivCameraFull = R.id.ivCameraFull;
        public static final int ivCameraSwitch = R.id.ivCameraSwitch;
        public static final int ivCancel = R.id.ivCancel;
        public static final int ivClose = R.id.ivClose;
        public static final int ivColorSure = R.id.ivColorSure;
        public static final int ivHome = R.id.ivHome;
        public static final int ivMute = R.id.ivMute;
        public static final int ivPause = R.id.ivPause;
        public static final int ivSRRecord = R.id.ivSRRecord;
        public static final int ivStop = R.id.ivStop;
        public static final int ivSure = R.id.ivSure;
        public static final int ivVip = R.id.ivVip;
        public static final int landscapeLayout = R.id.landscapeLayout;
        public static final int mainLayout = R.id.mainLayout;
        public static final int orientationLayout = R.id.orientationLayout;
        public static final int portraitLayout = R.id.portraitLayout;
        public static final int qualityLayout = R.id.qualityLayout;
        public static final int recStartIngLayout = R.id.recStartIngLayout;
        public static final int recStartLayout = R.id.recStartLayout;
        public static final int sbStrokeWdith = R.id.sbStrokeWdith;
        public static final int sbSubtitleColorAlpha = R.id.sbSubtitleColorAlpha;
        public static final int scrollColorPicker = R.id.scrollColorPicker;
        public static final int sdLayout = R.id.sdLayout;
        public static final int sr_paint_back = R.id.sr_paint_back;
        public static final int sr_paint_close = R.id.sr_paint_close;
        public static final int sr_paint_color = R.id.sr_paint_color;
        public static final int sr_paint_color_layout = R.id.sr_paint_color_layout;
        public static final int sr_paint_delete = R.id.sr_paint_delete;
        public static final int sr_paint_menu_layout = R.id.sr_paint_menu_layout;
        public static final int sr_paint_shot = R.id.sr_paint_shot;
        public static final int startRecord = R.id.startRecord;
        public static final int swFloatWind = R.id.swFloatWind;
        public static final int swPaint = R.id.swPaint;
        public static final int swShot = R.id.swShot;
        public static final int tvColorAlphaPercent = R.id.tvColorAlphaPercent;
        public static final int tvFloatDuration = R.id.tvFloatDuration;
        public static final int tvOrientation = R.id.tvOrientation;
        public static final int tvQuality = R.id.tvQuality;
        public static final int tvRecordDuration = R.id.tvRecordDuration;
        public static final int tvSdSize = R.id.tvSdSize;
        public static final int vPaintView = R.id.vPaintView;
    }

    /**
     * Layouts.
     */
    public static final class layout {
        /**
         * Each value identifies the layout file of the same name and is passed to
         * LayoutInflater.inflate or setContentView. It is not a view and not a view id, so it
         * cannot be used with findViewById.
         */
        public static final int float_camera_layout = R.layout.float_camera_layout;
        public static final int float_main_button_layout = R.layout.float_main_button_layout;
        public static final int float_main_screen_capture_window_layout = R.layout.float_main_screen_capture_window_layout;
        public static final int float_paint_layout = R.layout.float_paint_layout;
        public static final int float_tools_layout = R.layout.float_tools_layout;
        public static final int sr_float_crop_layout = R.layout.sr_float_crop_layout;
        public static final int sr_fragment_record_layout = R.layout.sr_fragment_record_layout;
        public static final int sr_pop_orientation_layout = R.layout.sr_pop_orientation_layout;
        public static final int sr_pop_size_layout = R.layout.sr_pop_size_layout;
    }

    /**
     * Strings.
     */
    public static final class string {
        /**
         * These are resource ids, not text. Resolve them with Context.getString or
         * Resources.getString before showing them; passing one to a method that takes an int
         * resource id, such as setText(int), also works.
         */
        public static final int dialog_neg = R.string.dialog_neg;
        public static final int dialog_pos = R.string.dialog_pos;
        public static final int float_button_dialog = R.string.float_button_dialog;
        public static final int permission_camera_error = R.string.permission_camera_error;
        public static final int permission_failed = R.string.permission_failed;
        public static final int permission_write_exteranal_error = R.string.permission_write_exteranal_error;
        public static final int select_sr_size_h = R.string.select_sr_size_h;
        public static final int select_sr_size_x = R.string.select_sr_size_x;
        public static final int select_sr_size_xx = R.string.select_sr_size_xx;
        public static final int sr_no_float_permission = R.string.sr_no_float_permission;
        public static final int sr_orientation_auto = R.string.sr_orientation_auto;
        public static final int sr_orientation_landscape = R.string.sr_orientation_landscape;
        public static final int sr_orientation_portrait = R.string.sr_orientation_portrait;
        public static final int sr_record_pause = R.string.sr_record_pause;
        /**
         * The same R entry is also copied as NotificationIds.sr_record_prepareing, so both fields
         * hold the same id and resolve to the same text.
         */
        public static final int sr_record_prepareing = R.string.sr_record_prepareing;
        public static final int sr_record_resume = R.string.sr_record_resume;
        public static final int sr_recording_cannot_update_param = R.string.sr_recording_cannot_update_param;
        public static final int sr_sd_size = R.string.sr_sd_size;
    }

    /**
     * Drawables.
     */
    public static final class drawable {
        /**
         * Drawable ids, for setImageResource or for ContextCompat.getDrawable when a Drawable
         * object is needed.
         */
        public static final int float_ver_rec = R.drawable.float_ver_rec;
        public static final int sr_close = R.drawable.sr_close;
        public static final int sr_float_home = R.drawable.sr_float_home;
        public static final int sr_float_pause = R.drawable.sr_float_pause;
        public static final int sr_float_resume = R.drawable.sr_float_resume;
        public static final int sr_float_stop = R.drawable.sr_float_stop;
        public static final int sr_main_pause = R.drawable.sr_main_pause;
        public static final int sr_main_resume = R.drawable.sr_main_resume;
        public static final int sr_open = R.drawable.sr_open;
    }

    /**
     * Dimensions.
     */
    public static final class dimen {
        /**
         * Dimension ids, not sizes. Resources.getDimensionPixelSize turns one into whole pixels
         * for the current display density, and Resources.getDimension gives the unrounded float in
         * px.
         */
        public static final int float_tools_h = R.dimen.float_tools_h;
        public static final int float_tools_w = R.dimen.float_tools_w;
    }

    /**
     * Colours.
     */
    public static final class color {
        /**
         * A colour resource id, not an ARGB value. Resolve it with ContextCompat.getColor or
         * Resources.getColor before passing it to calls that take a colour int such as
         * setBackgroundColor; passing the raw id would paint an arbitrary colour.
         */
        public static final int transparent_black = R.color.transparent_black;
    }

    /**
     * String arrays.
     */
    public static final class array {
        /**
         * Resolve with Resources.getStringArray; items come back in the order the XML lists them,
         * so any index a caller keeps depends on that order.
         */
        public static final int sr_effect = R.array.sr_effect;
        public static final int sr_ns_level = R.array.sr_ns_level;
    }

    /**
     * Strings for toasts, notifications and MediaStore titles, used outside views.
     */
    public static final class NotificationIds {
        /**
         * Resolved like the string group, through Context.getString. The values are still R.string
         * ids, so they work anywhere a string resource id is accepted.
         */
        public static final int app_name = R.string.app_name;
        public static final int sr_auth_activity = R.string.sr_auth_activity;
        public static final int sr_notification_shot_info = R.string.sr_notification_shot_info;
        public static final int sr_record_prepareing = R.string.sr_record_prepareing;
    }

    /**
     * Sizes of the floating button.
     */
    public static final class DimenIds {
        /**
         * Like the dimen group, these are ids that must be resolved through Resources (for example
         * getDimensionPixelSize) before being used as pixel sizes for the floating button.
         */
        public static final int float_button_height = R.dimen.float_button_height;
        public static final int float_button_width = R.dimen.float_button_width;
        public static final int sr_float_padding_right = R.dimen.sr_float_padding_right;
    }
}
