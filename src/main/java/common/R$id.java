/*
 * Holds a fixed table of named int constants, each marked with the androidx @IdRes annotation so
 * Android lint treats it as an ID resource value. No method reads or writes them. Every member is
 * a public static final int with a literal initializer, so the compiler copies each value into any
 * class that names it, and reading one never loads or initializes this class. Nothing here needs
 * to be called first or in any order. Each value is larger than the one declared just before it,
 * but the run has gaps and name-dependent ordering, so only the names are a reliable way to reach
 * a value.
 */
package common;

import androidx.annotation.IdRes;

/**
 * The dollar sign is an ordinary identifier character here, so this is a top-level class that
 * other code refers to as R$id or common.R$id. It is final and has only a private constructor, so
 * it is purely a namespace for static constants: it cannot be subclassed, and an instance cannot
 * be created through normal code.
 */
public final class R$id {
    /**
     * The four upper-case names are declared ahead of every lower-case name, and their values
     * still ascend: BOTTOM_END 2131427329, BOTTOM_START 2131427330, then a jump to TOP_END
     * 2131427336. The five values 2131427331 through 2131427335 have no name in this class, so no
     * code should assume that stepping up from BOTTOM_START reaches another constant declared
     * here.
     */
    @IdRes
    public static final int BOTTOM_END = 2131427329;
    /**
     * Because each field is a constant variable, final and initialized by a literal, it can serve
     * as a case label in a switch over view IDs. If the final modifier or the literal initializer
     * is removed, every such switch stops compiling.
     */
    @IdRes
    public static final int BOTTOM_START = 2131427330;
    /**
     * Constants of this kind are inlined where they are used. If this number is changed, classes
     * compiled against the old number keep the old one until they are rebuilt. A partial rebuild
     * can therefore leave two parts of the program disagreeing about which int means TOP_END.
     */
    @IdRes
    public static final int TOP_END = 2131427336;
    /**
     * Every value in this class lies between 2131427329 and 2131428832. So none equals -1, which
     * the platform uses as View.NO_ID, and none equals 0, which Android treats as no resource. A
     * lookup that returns one of those sentinels can never be mistaken for any constant declared
     * here.
     */
    @IdRes
    public static final int TOP_START = 2131427337;
    /**
     * This constant directly follows TOP_START (2131427337), so the upper-case names and this
     * first lower-case name are adjacent in value even though they are far apart in spelling.
     */
    @IdRes
    public static final int accessibility_action_clickable_span = 2131427338;
    /**
     * The thirty-two accessibility_custom_action constants fill the unbroken run 2131427339 to
     * 2131427370. They follow the string order of their names, not the numeric order of their
     * suffixes: 0, 1, 10 to 19, 2, 20 to 29, 3, 30, 31, then 4 to 9. So action_0 plus 2 gives
     * 2131427341, which is action_10, not action_2. Map an index to an ID through an explicit
     * table of these names, never by adding the index to action_0.
     */
    @IdRes
    public static final int accessibility_custom_action_0 = 2131427339;
    @IdRes
    public static final int accessibility_custom_action_1 = 2131427340;
    /**
     * accessibility_custom_action_10 (2131427341) is exactly one above action_1 (2131427340). This
     * is the first point where the suffix digits and the values part ways.
     */
    @IdRes
    public static final int accessibility_custom_action_10 = 2131427341;
    @IdRes
    public static final int accessibility_custom_action_11 = 2131427342;
    @IdRes
    public static final int accessibility_custom_action_12 = 2131427343;
    @IdRes
    public static final int accessibility_custom_action_13 = 2131427344;
    @IdRes
    public static final int accessibility_custom_action_14 = 2131427345;
    @IdRes
    public static final int accessibility_custom_action_15 = 2131427346;
    @IdRes
    public static final int accessibility_custom_action_16 = 2131427347;
    @IdRes
    public static final int accessibility_custom_action_17 = 2131427348;
    @IdRes
    public static final int accessibility_custom_action_18 = 2131427349;
    @IdRes
    public static final int accessibility_custom_action_19 = 2131427350;
    /**
     * accessibility_custom_action_2 is 2131427351, eleven above action_1 (2131427340), because the
     * ten names action_10 through action_19 sort between them and take the values in between.
     */
    @IdRes
    public static final int accessibility_custom_action_2 = 2131427351;
    @IdRes
    public static final int accessibility_custom_action_20 = 2131427352;
    @IdRes
    public static final int accessibility_custom_action_21 = 2131427353;
    @IdRes
    public static final int accessibility_custom_action_22 = 2131427354;
    @IdRes
    public static final int accessibility_custom_action_23 = 2131427355;
    @IdRes
    public static final int accessibility_custom_action_24 = 2131427356;
    @IdRes
    public static final int accessibility_custom_action_25 = 2131427357;
    @IdRes
    public static final int accessibility_custom_action_26 = 2131427358;
    @IdRes
    public static final int accessibility_custom_action_27 = 2131427359;
    @IdRes
    public static final int accessibility_custom_action_28 = 2131427360;
    @IdRes
    public static final int accessibility_custom_action_29 = 2131427361;
    @IdRes
    public static final int accessibility_custom_action_3 = 2131427362;
    /**
     * accessibility_custom_action_30 (2131427363) and action_31 (2131427364) come right after
     * action_3 (2131427362), again following the spelling. action_31, the largest suffix, is not
     * the largest value in the run.
     */
    @IdRes
    public static final int accessibility_custom_action_30 = 2131427363;
    @IdRes
    public static final int accessibility_custom_action_31 = 2131427364;
    @IdRes
    public static final int accessibility_custom_action_4 = 2131427365;
    @IdRes
    public static final int accessibility_custom_action_5 = 2131427366;
    @IdRes
    public static final int accessibility_custom_action_6 = 2131427367;
    @IdRes
    public static final int accessibility_custom_action_7 = 2131427368;
    @IdRes
    public static final int accessibility_custom_action_8 = 2131427369;
    /**
     * accessibility_custom_action_9 holds the top of the run at 2131427370, thirty-one above
     * action_0, even though its suffix is the smallest after 0. Any loop that assumes ascending
     * suffixes give ascending IDs fails on this block.
     */
    @IdRes
    public static final int accessibility_custom_action_9 = 2131427370;
    /**
     * action0 has no underscore and is a separate constant, 2131427371, one above
     * accessibility_custom_action_9. It is not the same int as accessibility_custom_action_0
     * (2131427339) and cannot stand in for it.
     */
    @IdRes
    public static final int action0 = 2131427371;
    /**
     * The action_ names run without a gap from action_back 2131427372 through action_share
     * 2131427395, so in this stretch consecutive names do hold consecutive values. Code still
     * should not rely on that, as the next break shows.
     */
    @IdRes
    public static final int action_back = 2131427372;
    @IdRes
    public static final int action_back_container = 2131427373;
    @IdRes
    public static final int action_bar = 2131427374;
    @IdRes
    public static final int action_bar_activity_content = 2131427375;
    @IdRes
    public static final int action_bar_container = 2131427376;
    @IdRes
    public static final int action_bar_root = 2131427377;
    @IdRes
    public static final int action_bar_spinner = 2131427378;
    @IdRes
    public static final int action_bar_subtitle = 2131427379;
    @IdRes
    public static final int action_bar_title = 2131427380;
    @IdRes
    public static final int action_button = 2131427381;
    @IdRes
    public static final int action_close = 2131427382;
    @IdRes
    public static final int action_container = 2131427383;
    @IdRes
    public static final int action_context_bar = 2131427384;
    @IdRes
    public static final int action_divider = 2131427385;
    @IdRes
    public static final int action_done = 2131427386;
    @IdRes
    public static final int action_image = 2131427387;
    @IdRes
    public static final int action_menu_divider = 2131427388;
    @IdRes
    public static final int action_menu_presenter = 2131427389;
    @IdRes
    public static final int action_mode_bar = 2131427390;
    @IdRes
    public static final int action_mode_bar_stub = 2131427391;
    @IdRes
    public static final int action_mode_close_button = 2131427392;
    @IdRes
    public static final int action_more = 2131427393;
    @IdRes
    public static final int action_select = 2131427394;
    @IdRes
    public static final int action_share = 2131427395;
    /**
     * action_text is 2131427398, three above action_share (2131427395). The two values between
     * them have no name in this class, so action_share plus 1 is not action_text.
     */
    @IdRes
    public static final int action_text = 2131427398;
    @IdRes
    public static final int actions = 2131427399;
    @IdRes
    public static final int activity_chooser_view_content = 2131427400;
    /**
     * activity_lock_screen (2131427404) and activity_lockscreen_wallpaper (2131427405) differ only
     * by an underscore and one word, yet they are distinct IDs. A view tagged with one is not
     * matched by a lookup for the other.
     */
    @IdRes
    public static final int activity_lock_screen = 2131427404;
    @IdRes
    public static final int activity_lockscreen_wallpaper = 2131427405;
    /**
     * ad_bubble is 2131427413, nine above activity_lockscreen_wallpaper, leaving eight unnamed
     * values between them.
     */
    @IdRes
    public static final int ad_bubble = 2131427413;
    @IdRes
    public static final int add = 2131427416;
    @IdRes
    public static final int adjust_height = 2131427418;
    @IdRes
    public static final int adjust_width = 2131427419;
    /**
     * agents jumps to 2131427547 from adjust_width at 2131427419. That leaves 127 unnamed values
     * (2131427420 through 2131427546), the widest gap near the start of the class.
     */
    @IdRes
    public static final int agents = 2131427547;
    @IdRes
    public static final int agents_container = 2131427548;
    @IdRes
    public static final int alertTitle = 2131427549;
    /**
     * all and always are plain ID ints like their neighbours (2131427550 and 2131427551). They
     * carry no flag bits and are not boolean or mode values, so they must not be combined with
     * bitwise operators or compared with option constants.
     */
    @IdRes
    public static final int all = 2131427550;
    @IdRes
    public static final int always = 2131427551;
    @IdRes
    public static final int app_bar = 2131427555;
    @IdRes
    public static final int app_bar_layout = 2131427556;
    @IdRes
    public static final int app_icon = 2131427557;
    @IdRes
    public static final int async = 2131427560;
    @IdRes
    public static final int attribute_input = 2131427561;
    @IdRes
    public static final int attribute_name = 2131427562;
    @IdRes
    public static final int attribute_submit = 2131427563;
    @IdRes
    public static final int attribute_verified_tick = 2131427564;
    @IdRes
    public static final int attribution = 2131427565;
    @IdRes
    public static final int author = 2131427566;
    @IdRes
    public static final int auto = 2131427567;
    /**
     * avatar (2131427570), avatarView (2131427571), avatar_layout (2131427572) and avatar_view
     * (2131427574) are four separate IDs. avatarView and avatar_view differ only in spelling and
     * are three apart, so using the wrong spelling in a lookup finds nothing rather than the
     * intended view.
     */
    @IdRes
    public static final int avatar = 2131427570;
    @IdRes
    public static final int avatarView = 2131427571;
    @IdRes
    public static final int avatar_layout = 2131427572;
    @IdRes
    public static final int avatar_view = 2131427574;
    @IdRes
    public static final int background = 2131427575;
    @IdRes
    public static final int baseline = 2131427580;
    @IdRes
    public static final int beginning = 2131427581;
    @IdRes
    public static final int blocking = 2131427582;
    @IdRes
    public static final int body = 2131427583;
    /**
     * bottom (2131427584) is unrelated to BOTTOM_END and BOTTOM_START and to
     * android.view.Gravity.BOTTOM. It is an ID value, so it cannot be passed as a gravity.
     */
    @IdRes
    public static final int bottom = 2131427584;
    @IdRes
    public static final int bottomOutline = 2131427585;
    @IdRes
    public static final int bottomOverlay = 2131427586;
    @IdRes
    public static final int bottom_bar = 2131427587;
    @IdRes
    public static final int bottom_padding = 2131427588;
    @IdRes
    public static final int btnSendIcon = 2131427595;
    @IdRes
    public static final int btnSendText = 2131427596;
    @IdRes
    public static final int btn_close = 2131427597;
    @IdRes
    public static final int btn_ok = 2131427600;
    @IdRes
    public static final int btn_remove_floating_view = 2131427601;
    /**
     * bubble_layout_1 through bubble_layout_4 take 2131427602 to 2131427605 in suffix order. Like
     * the other runs whose suffixes are all a single digit, spelling order and number order agree
     * here, unlike the accessibility_custom_action run.
     */
    @IdRes
    public static final int bubble_layout_1 = 2131427602;
    @IdRes
    public static final int bubble_layout_2 = 2131427603;
    @IdRes
    public static final int bubble_layout_3 = 2131427604;
    @IdRes
    public static final int bubble_layout_4 = 2131427605;
    @IdRes
    public static final int button = 2131427606;
    @IdRes
    public static final int buttonAttachments = 2131427607;
    @IdRes
    public static final int buttonPanel = 2131427608;
    @IdRes
    public static final int cancel = 2131427610;
    @IdRes
    public static final int cancel_action = 2131427611;
    @IdRes
    public static final int cancel_btn = 2131427612;
    @IdRes
    public static final int cancel_button = 2131427613;
    @IdRes
    public static final int card_links = 2131427615;
    @IdRes
    public static final int card_list = 2131427616;
    @IdRes
    public static final int cellLayout = 2131427618;
    @IdRes
    public static final int cell_content = 2131427619;
    /**
     * center (2131427620) is an ID, not android.view.Gravity.CENTER. Passing it where a gravity is
     * expected would set meaningless bits rather than centring anything.
     */
    @IdRes
    public static final int center = 2131427620;
    @IdRes
    public static final int chat_avatar_container = 2131427624;
    @IdRes
    public static final int chat_container = 2131427625;
    @IdRes
    public static final int chat_full_body = 2131427626;
    @IdRes
    public static final int chat_overlay_overflow_fade = 2131427627;
    @IdRes
    public static final int chathead_avatar = 2131427628;
    @IdRes
    public static final int chathead_root = 2131427629;
    @IdRes
    public static final int chathead_text_body = 2131427630;
    @IdRes
    public static final int chathead_text_container = 2131427631;
    @IdRes
    public static final int chathead_text_header = 2131427632;
    @IdRes
    public static final int chats_list = 2131427633;
    @IdRes
    public static final int checkbox = 2131427634;
    @IdRes
    public static final int checked = 2131427647;
    @IdRes
    public static final int child_fragments = 2131427648;
    /**
     * chip (2131427649) sorts before chip1 through chip3, which hold 2131427650 to 2131427652. So
     * chip1 is chip plus 1, but chip itself is not a numbered member of the set.
     */
    @IdRes
    public static final int chip = 2131427649;
    @IdRes
    public static final int chip1 = 2131427650;
    @IdRes
    public static final int chip2 = 2131427651;
    @IdRes
    public static final int chip3 = 2131427652;
    @IdRes
    public static final int chip_group = 2131427653;
    @IdRes
    public static final int chronometer = 2131427654;
    @IdRes
    public static final int clear_btn = 2131427655;
    @IdRes
    public static final int clear_search = 2131427656;
    @IdRes
    public static final int clear_text = 2131427657;
    @IdRes
    public static final int clock = 2131427660;
    @IdRes
    public static final int close = 2131427661;
    @IdRes
    public static final int close_button = 2131427663;
    @IdRes
    public static final int closed_chat_placeholder_view = 2131427664;
    @IdRes
    public static final int coil_bitmap = 2131427667;
    @IdRes
    public static final int coil_request_manager = 2131427668;
    @IdRes
    public static final int collapseActionView = 2131427673;
    @IdRes
    public static final int column = 2131427674;
    @IdRes
    public static final int column_reverse = 2131427675;
    /**
     * compose_action_button (2131427723) sits 48 above column_reverse (2131427675), with 47
     * unnamed values between them.
     */
    @IdRes
    public static final int compose_action_button = 2131427723;
    @IdRes
    public static final int composer_container = 2131427724;
    @IdRes
    public static final int composer_edit_text_layout = 2131427725;
    @IdRes
    public static final int composer_holder = 2131427726;
    @IdRes
    public static final int composer_holder_divider = 2131427727;
    @IdRes
    public static final int composer_input_icons_recycler_view = 2131427728;
    @IdRes
    public static final int composer_input_view = 2131427729;
    @IdRes
    public static final int composer_lower_border = 2131427730;
    @IdRes
    public static final int composer_upper_border = 2131427731;
    @IdRes
    public static final int composer_view_pager = 2131427732;
    @IdRes
    public static final int confirm_button = 2131427733;
    @IdRes
    public static final int constraint_layout = 2131427735;
    @IdRes
    public static final int container = 2131427736;
    @IdRes
    public static final int content = 2131427737;
    @IdRes
    public static final int contentPanel = 2131427738;
    @IdRes
    public static final int content_layout = 2131427740;
    @IdRes
    public static final int content_stub = 2131427742;
    @IdRes
    public static final int continue_button = 2131427743;
    @IdRes
    public static final int controls_root = 2131427744;
    @IdRes
    public static final int conversation_coordinator = 2131427745;
    @IdRes
    public static final int conversation_coordinator_layout = 2131427746;
    @IdRes
    public static final int conversation_fragment = 2131427747;
    @IdRes
    public static final int conversation_fragment_root = 2131427748;
    @IdRes
    public static final int conversation_list = 2131427749;
    @IdRes
    public static final int conversations_list_root = 2131427750;
    @IdRes
    public static final int coordinator = 2131427751;
    @IdRes
    public static final int cover = 2131427753;
    @IdRes
    public static final int create_chat = 2131427755;
    @IdRes
    public static final int create_chat_button_container = 2131427756;
    @IdRes
    public static final int custom = 2131427759;
    @IdRes
    public static final int customPanel = 2131427760;
    @IdRes
    public static final int custom_action_left_button = 2131427761;
    @IdRes
    public static final int custom_action_right_button = 2131427762;
    @IdRes
    public static final int custom_toast_text = 2131427763;
    @IdRes
    public static final int cut = 2131427764;
    /**
     * cw_0, cw_180, cw_270 and cw_90 take 2131427765 to 2131427768 in that order, because "9"
     * sorts after "2" in the names. cw_90 therefore has the largest value, and none of the four
     * values equals its suffix. Map each suffix to its constant by name, never by computing from
     * the number in the name.
     */
    @IdRes
    public static final int cw_0 = 2131427765;
    @IdRes
    public static final int cw_180 = 2131427766;
    @IdRes
    public static final int cw_270 = 2131427767;
    @IdRes
    public static final int cw_90 = 2131427768;
    @IdRes
    public static final int dark = 2131427770;
    @IdRes
    public static final int date_picker_actions = 2131427771;
    @IdRes
    public static final int decor_content_parent = 2131427776;
    @IdRes
    public static final int defaultStrategy = 2131427777;
    @IdRes
    public static final int default_activity_button = 2131427778;
    @IdRes
    public static final int department_picker_container = 2131427779;
    @IdRes
    public static final int departments_container = 2131427780;
    @IdRes
    public static final int description = 2131427781;
    @IdRes
    public static final int design_bottom_sheet = 2131427782;
    @IdRes
    public static final int design_menu_item_action_area = 2131427783;
    @IdRes
    public static final int design_menu_item_action_area_stub = 2131427784;
    @IdRes
    public static final int design_menu_item_text = 2131427785;
    @IdRes
    public static final int design_navigation_view = 2131427786;
    @IdRes
    public static final int dialog_button = 2131427789;
    @IdRes
    public static final int dialog_container = 2131427790;
    @IdRes
    public static final int dialog_header = 2131427791;
    @IdRes
    public static final int dim_background = 2131427792;
    @IdRes
    public static final int disableHome = 2131427795;
    @IdRes
    public static final int disabled_view = 2131427796;
    @IdRes
    public static final int disclaimer = 2131427797;
    @IdRes
    public static final int dismiss = 2131427798;
    /**
     * divider is 2131427800. dot1 through dot3 follow at 2131427803 to 2131427805, leaving two
     * unnamed values before them.
     */
    @IdRes
    public static final int divider = 2131427800;
    @IdRes
    public static final int dot1 = 2131427803;
    @IdRes
    public static final int dot2 = 2131427804;
    @IdRes
    public static final int dot3 = 2131427805;
    @IdRes
    public static final int doubleRipple = 2131427806;
    @IdRes
    public static final int drawable = 2131427808;
    @IdRes
    public static final int drawer_layout = 2131427809;
    @IdRes
    public static final int drop_shadow_bottom = 2131427810;
    @IdRes
    public static final int drop_shadow_top = 2131427811;
    @IdRes
    public static final int dropdown_menu = 2131427812;
    @IdRes
    public static final int edit_query = 2131427814;
    @IdRes
    public static final int edtMsg = 2131427815;
    @IdRes
    public static final int email = 2131427816;
    @IdRes
    public static final int empty_action_button = 2131427819;
    @IdRes
    public static final int empty_text_subtitle = 2131427821;
    @IdRes
    public static final int empty_text_title = 2131427822;
    @IdRes
    public static final int empty_view_layout = 2131427823;
    /**
     * end is 2131427840, seventeen above empty_view_layout (2131427823), with sixteen unnamed
     * values between them. Like start, left and right, it is an ID and not a android.view.Gravity
     * value.
     */
    @IdRes
    public static final int end = 2131427840;
    @IdRes
    public static final int end_padder = 2131427841;
    @IdRes
    public static final int error_card_layout = 2131427845;
    @IdRes
    public static final int error_layout_article = 2131427848;
    @IdRes
    public static final int error_layout_conversation = 2131427849;
    @IdRes
    public static final int error_layout_empty_screen = 2131427850;
    @IdRes
    public static final int error_layout_home_screen = 2131427851;
    @IdRes
    public static final int error_layout_inbox = 2131427852;
    @IdRes
    public static final int error_layout_sheet = 2131427853;
    @IdRes
    public static final int error_text = 2131427854;
    @IdRes
    public static final int event_name = 2131427855;
    /**
     * expand_activities_button (2131427878) follows event_name (2131427855) after twenty-two
     * unnamed values.
     */
    @IdRes
    public static final int expand_activities_button = 2131427878;
    @IdRes
    public static final int expand_arrow = 2131427879;
    @IdRes
    public static final int expanded_fragment = 2131427880;
    @IdRes
    public static final int expanded_menu = 2131427881;
    @IdRes
    public static final int extra_views_container = 2131427882;
    @IdRes
    public static final int fab_batch = 2131427884;
    @IdRes
    public static final int fab_button = 2131427885;
    @IdRes
    public static final int fab_down = 2131427888;
    @IdRes
    public static final int fab_remove_container = 2131427890;
    @IdRes
    public static final int fade = 2131427893;
    @IdRes
    public static final int fb_cover = 2131427894;
    @IdRes
    public static final int field = 2131427899;
    @IdRes
    public static final int file_iv = 2131427900;
    @IdRes
    public static final int file_name_tv = 2131427901;
    @IdRes
    public static final int file_size_tv = 2131427902;
    @IdRes
    public static final int file_type_tv = 2131427903;
    @IdRes
    public static final int fill = 2131427904;
    @IdRes
    public static final int filled = 2131427907;
    @IdRes
    public static final int fixed = 2131427910;
    @IdRes
    public static final int flag_view = 2131427915;
    @IdRes
    public static final int flex_end = 2131427916;
    @IdRes
    public static final int flex_start = 2131427917;
    @IdRes
    public static final int floating = 2131427918;
    @IdRes
    public static final int floating_search_view = 2131427919;
    @IdRes
    public static final int folder_count = 2131427920;
    @IdRes
    public static final int folder_title = 2131427921;
    @IdRes
    public static final int forever = 2131427925;
    @IdRes
    public static final int fragment_container = 2131427926;
    @IdRes
    public static final int fragment_container_view_tag = 2131427927;
    /**
     * The twenty-one fragment_lockscreen names occupy the unbroken run 2131427931 to 2131427951,
     * from fragment_lockscreen itself through fragment_lockscreen_week. Within the run, neighbours
     * in spelling are neighbours in value.
     */
    @IdRes
    public static final int fragment_lockscreen = 2131427931;
    @IdRes
    public static final int fragment_lockscreen_ad_category = 2131427932;
    @IdRes
    public static final int fragment_lockscreen_ad_icon = 2131427933;
    @IdRes
    public static final int fragment_lockscreen_ad_icon_container = 2131427934;
    @IdRes
    public static final int fragment_lockscreen_ad_title = 2131427935;
    @IdRes
    public static final int fragment_lockscreen_ad_title_frame = 2131427936;
    @IdRes
    public static final int fragment_lockscreen_battery = 2131427937;
    @IdRes
    public static final int fragment_lockscreen_clock = 2131427938;
    @IdRes
    public static final int fragment_lockscreen_clock_hour = 2131427939;
    @IdRes
    public static final int fragment_lockscreen_clock_minute = 2131427940;
    /**
     * fragment_lockscreen_close_tooltip_1 through _4 hold 2131427941 to 2131427944. They are
     * unrelated to lockscreen_tooltip_1 through _4 further down, which lie 295 higher, so matching
     * suffixes do not mean matching or offset-related IDs.
     */
    @IdRes
    public static final int fragment_lockscreen_close_tooltip_1 = 2131427941;
    @IdRes
    public static final int fragment_lockscreen_close_tooltip_2 = 2131427942;
    @IdRes
    public static final int fragment_lockscreen_close_tooltip_3 = 2131427943;
    @IdRes
    public static final int fragment_lockscreen_close_tooltip_4 = 2131427944;
    @IdRes
    public static final int fragment_lockscreen_credit = 2131427945;
    @IdRes
    public static final int fragment_lockscreen_day = 2131427946;
    @IdRes
    public static final int fragment_lockscreen_location = 2131427947;
    @IdRes
    public static final int fragment_lockscreen_progressbar = 2131427948;
    @IdRes
    public static final int fragment_lockscreen_temperature = 2131427949;
    @IdRes
    public static final int fragment_lockscreen_weather_icon = 2131427950;
    @IdRes
    public static final int fragment_lockscreen_week = 2131427951;
    /**
     * full_image (2131427974) follows fragment_lockscreen_week (2131427951) after twenty-two
     * unnamed values.
     */
    @IdRes
    public static final int full_image = 2131427974;
    @IdRes
    public static final int full_name = 2131427975;
    @IdRes
    public static final int fullscreen_button = 2131427976;
    @IdRes
    public static final int fullscreen_video_layout = 2131427977;
    @IdRes
    public static final int gallery_content_layout = 2131427979;
    @IdRes
    public static final int gallery_empty_view = 2131427980;
    @IdRes
    public static final int gallery_expand_button = 2131427981;
    @IdRes
    public static final int gallery_recycler_view = 2131427982;
    @IdRes
    public static final int gallery_root_view = 2131427983;
    @IdRes
    public static final int ghost_view = 2131427988;
    @IdRes
    public static final int ghost_view_holder = 2131427989;
    /**
     * gone (2131427995), like invisible and visible later, is an ID and not android.view.View.GONE
     * (8). It cannot be passed to setVisibility.
     */
    @IdRes
    public static final int gone = 2131427995;
    @IdRes
    public static final int group_divider = 2131427996;
    @IdRes
    public static final int guide_unlock = 2131428000;
    /**
     * The hc_ names fill the unbroken run 2131428001 to 2131428040, forty constants in spelling
     * order, directly after guide_unlock at 2131428000.
     */
    @IdRes
    public static final int hc_action_cancel = 2131428001;
    @IdRes
    public static final int hc_action_retry = 2131428002;
    @IdRes
    public static final int hc_additional_widgets_container = 2131428003;
    @IdRes
    public static final int hc_article_button = 2131428004;
    @IdRes
    public static final int hc_article_button_icon = 2131428005;
    @IdRes
    public static final int hc_article_button_text = 2131428006;
    @IdRes
    public static final int hc_article_title = 2131428007;
    @IdRes
    public static final int hc_avatar = 2131428008;
    @IdRes
    public static final int hc_branding_view = 2131428009;
    @IdRes
    public static final int hc_butt = 2131428010;
    @IdRes
    public static final int hc_card_group_chat_message = 2131428011;
    @IdRes
    public static final int hc_date_text = 2131428012;
    @IdRes
    public static final int hc_file_d = 2131428013;
    @IdRes
    public static final int hc_file_name = 2131428014;
    @IdRes
    public static final int hc_file_size = 2131428015;
    @IdRes
    public static final int hc_group_chat_message_container = 2131428016;
    @IdRes
    public static final int hc_ic_container = 2131428017;
    @IdRes
    public static final int hc_image = 2131428018;
    @IdRes
    public static final int hc_image_container = 2131428019;
    @IdRes
    public static final int hc_no_avatar_space = 2131428020;
    @IdRes
    public static final int hc_online_status = 2131428021;
    @IdRes
    public static final int hc_play = 2131428022;
    @IdRes
    public static final int hc_progress_bar = 2131428023;
    @IdRes
    public static final int hc_progress_bar_container = 2131428024;
    @IdRes
    public static final int hc_progress_indicator = 2131428025;
    @IdRes
    public static final int hc_round = 2131428026;
    @IdRes
    public static final int hc_sent_status = 2131428027;
    @IdRes
    public static final int hc_square = 2131428028;
    @IdRes
    public static final int hc_text_author = 2131428029;
    @IdRes
    public static final int hc_text_group_chat_message = 2131428030;
    @IdRes
    public static final int hc_text_group_chat_time = 2131428031;
    @IdRes
    public static final int hc_text_re = 2131428032;
    @IdRes
    public static final int hc_text_url_preview_site_name = 2131428033;
    @IdRes
    public static final int hc_text_url_preview_title = 2131428034;
    @IdRes
    public static final int hc_title_container = 2131428035;
    @IdRes
    public static final int hc_updated_status = 2131428036;
    @IdRes
    public static final int hc_url_preview_container = 2131428037;
    @IdRes
    public static final int hc_video_data = 2131428038;
    @IdRes
    public static final int hc_video_progress_indicator = 2131428039;
    @IdRes
    public static final int hc_welcome_form = 2131428040;
    /**
     * height (2131428043) is an ID, not a size in pixels. The synevikChat constants that follow
     * (2131428046 to 2131428048) are placed between height and home, out of alphabetical order,
     * yet their values still rise. Declaration order here follows value rather than spelling.
     */
    @IdRes
    public static final int height = 2131428043;
    @IdRes
    public static final int synevikChatOfflineIcon = 2131428046;
    @IdRes
    public static final int synevikChatOfflineMessageText = 2131428047;
    @IdRes
    public static final int synevikChatWelcomeMessageText = 2131428048;
    /**
     * home (2131428051) and homeAsUp (2131428052) are adjacent but distinct, and neither equals
     * android.R.id.home from the platform. A check against one of them does not match the platform
     * ID.
     */
    @IdRes
    public static final int home = 2131428051;
    @IdRes
    public static final int homeAsUp = 2131428052;
    @IdRes
    public static final int home_coordinator_layout = 2131428053;
    @IdRes
    public static final int ic_container = 2131428054;
    @IdRes
    public static final int icon = 2131428055;
    @IdRes
    public static final int icon_group = 2131428056;
    @IdRes
    public static final int icon_only = 2131428058;
    @IdRes
    public static final int ifRoom = 2131428061;
    @IdRes
    public static final int image = 2131428062;
    @IdRes
    public static final int inbox_fragment = 2131428064;
    @IdRes
    public static final int inbox_layout = 2131428065;
    @IdRes
    public static final int inbox_recycler_view = 2131428066;
    @IdRes
    public static final int info = 2131428071;
    @IdRes
    public static final int info_text = 2131428072;
    @IdRes
    public static final int input = 2131428074;
    @IdRes
    public static final int inputExtractAccessories = 2131428075;
    @IdRes
    public static final int inputExtractAction = 2131428076;
    @IdRes
    public static final int input_icon_image_view = 2131428078;
    @IdRes
    public static final int input_text = 2131428079;
    /**
     * The intercom names span 2131428081 to 2131428153 in spelling order, with one hole:
     * 2131428130 has no name between intercom_sheet_webview (2131428129) and intercom_team_profile
     * (2131428131).
     */
    @IdRes
    public static final int intercom_author_avatar = 2131428081;
    @IdRes
    public static final int intercom_avatar_spacer = 2131428082;
    @IdRes
    public static final int intercom_bio_icon = 2131428083;
    @IdRes
    public static final int intercom_bottom_spacer = 2131428084;
    @IdRes
    public static final int intercom_bubble = 2131428085;
    @IdRes
    public static final int intercom_close_background = 2131428086;
    @IdRes
    public static final int intercom_collapsing_bio = 2131428087;
    @IdRes
    public static final int intercom_collapsing_bio_layout = 2131428088;
    @IdRes
    public static final int intercom_collapsing_location = 2131428089;
    @IdRes
    public static final int intercom_collapsing_location_layout = 2131428090;
    @IdRes
    public static final int intercom_collapsing_office_hours = 2131428091;
    @IdRes
    public static final int intercom_collapsing_role = 2131428092;
    @IdRes
    public static final int intercom_collapsing_role_layout = 2131428093;
    @IdRes
    public static final int intercom_collapsing_subtitle = 2131428094;
    /**
     * intercom_collapsing_team_avatar1 through avatar3 are 2131428095 to 2131428097. The
     * team_name_1 through _3 constants are 2131428099 to 2131428101, and teammate_avatar1 through
     * avatar3 are 2131428103 to 2131428105. The same suffix across these groups always lies four
     * apart because exactly one name sits between each trio, but pairing them by name is the only
     * form that survives edits.
     */
    @IdRes
    public static final int intercom_collapsing_team_avatar1 = 2131428095;
    @IdRes
    public static final int intercom_collapsing_team_avatar2 = 2131428096;
    @IdRes
    public static final int intercom_collapsing_team_avatar3 = 2131428097;
    @IdRes
    public static final int intercom_collapsing_team_bio = 2131428098;
    @IdRes
    public static final int intercom_collapsing_team_name_1 = 2131428099;
    @IdRes
    public static final int intercom_collapsing_team_name_2 = 2131428100;
    @IdRes
    public static final int intercom_collapsing_team_name_3 = 2131428101;
    @IdRes
    public static final int intercom_collapsing_teammate_active_state = 2131428102;
    @IdRes
    public static final int intercom_collapsing_teammate_avatar1 = 2131428103;
    @IdRes
    public static final int intercom_collapsing_teammate_avatar2 = 2131428104;
    @IdRes
    public static final int intercom_collapsing_teammate_avatar3 = 2131428105;
    @IdRes
    public static final int intercom_collapsing_title = 2131428106;
    @IdRes
    public static final int intercom_collapsing_title_name_only = 2131428107;
    @IdRes
    public static final int intercom_container_card_title = 2131428108;
    @IdRes
    public static final int intercom_container_fade_view = 2131428109;
    @IdRes
    public static final int intercom_group_avatar_holder = 2131428110;
    @IdRes
    public static final int intercom_group_conversations_banner = 2131428111;
    @IdRes
    public static final int intercom_group_conversations_banner_title = 2131428112;
    @IdRes
    public static final int intercom_help_center_webview = 2131428113;
    @IdRes
    public static final int intercom_home_close_container = 2131428114;
    @IdRes
    public static final int intercom_home_link_container = 2131428115;
    @IdRes
    public static final int intercom_home_link_shadow = 2131428116;
    @IdRes
    public static final int intercom_inbox_content = 2131428117;
    @IdRes
    public static final int intercom_inbox_row_layout = 2131428118;
    @IdRes
    public static final int intercom_left_item_layout = 2131428119;
    @IdRes
    public static final int intercom_link = 2131428120;
    @IdRes
    public static final int intercom_location_icon = 2131428121;
    @IdRes
    public static final int intercom_message_summary = 2131428122;
    @IdRes
    public static final int intercom_messenger_card_webview = 2131428123;
    @IdRes
    public static final int intercom_overlay_root = 2131428124;
    @IdRes
    public static final int intercom_rating_options_layout = 2131428125;
    @IdRes
    public static final int intercom_rating_tell_us_more_button = 2131428126;
    @IdRes
    public static final int intercom_reply_options = 2131428127;
    @IdRes
    public static final int intercom_role_icon = 2131428128;
    @IdRes
    public static final int intercom_sheet_webview = 2131428129;
    @IdRes
    public static final int intercom_team_profile = 2131428131;
    @IdRes
    public static final int intercom_team_profiles_layout = 2131428132;
    @IdRes
    public static final int intercom_teammate_group_separator = 2131428133;
    @IdRes
    public static final int intercom_teammate_profile_container_view = 2131428134;
    @IdRes
    public static final int intercom_time_stamp = 2131428135;
    @IdRes
    public static final int intercom_toolbar = 2131428136;
    @IdRes
    public static final int intercom_toolbar_avatar = 2131428137;
    @IdRes
    public static final int intercom_toolbar_avatar_active_state = 2131428138;
    @IdRes
    public static final int intercom_toolbar_close = 2131428139;
    @IdRes
    public static final int intercom_toolbar_divider = 2131428140;
    @IdRes
    public static final int intercom_toolbar_greeting = 2131428141;
    @IdRes
    public static final int intercom_toolbar_inbox = 2131428142;
    @IdRes
    public static final int intercom_toolbar_intro = 2131428143;
    @IdRes
    public static final int intercom_toolbar_logo = 2131428144;
    @IdRes
    public static final int intercom_toolbar_subtitle = 2131428145;
    @IdRes
    public static final int intercom_toolbar_title = 2131428146;
    @IdRes
    public static final int intercom_toolbar_title_container = 2131428147;
    @IdRes
    public static final int intercom_unread_dot = 2131428148;
    @IdRes
    public static final int intercom_user_name = 2131428149;
    @IdRes
    public static final int intercom_video_thumbnail = 2131428150;
    @IdRes
    public static final int intercom_video_thumbnail_play_button = 2131428151;
    @IdRes
    public static final int intercom_you_rated_image_view = 2131428152;
    @IdRes
    public static final int intercom_you_rated_layout = 2131428153;
    /**
     * invisible (2131428154) is an ID, not android.view.View.INVISIBLE (4).
     */
    @IdRes
    public static final int invisible = 2131428154;
    @IdRes
    public static final int italic = 2131428158;
    @IdRes
    public static final int item_touch_helper_previous_elevation = 2131428159;
    @IdRes
    public static final int iv_photo = 2131428160;
    @IdRes
    public static final int keyboard_button_imageview = 2131428162;
    @IdRes
    public static final int keyboard_button_textview = 2131428163;
    @IdRes
    public static final int labeled = 2131428165;
    @IdRes
    public static final int largeLabel = 2131428167;
    @IdRes
    public static final int last_message = 2131428168;
    @IdRes
    public static final int launcher_badge_count = 2131428169;
    @IdRes
    public static final int launcher_icon = 2131428170;
    @IdRes
    public static final int launcher_root = 2131428171;
    @IdRes
    public static final int layout_clock = 2131428173;
    @IdRes
    public static final int layout_root = 2131428176;
    @IdRes
    public static final int left = 2131428179;
    @IdRes
    public static final int left_action = 2131428180;
    @IdRes
    public static final int left_background_container = 2131428181;
    @IdRes
    public static final int left_icon = 2131428182;
    @IdRes
    public static final int light = 2131428183;
    @IdRes
    public static final int lightbox_button_layout = 2131428184;
    @IdRes
    public static final int lightbox_close_button = 2131428185;
    @IdRes
    public static final int lightbox_image = 2131428186;
    @IdRes
    public static final int lightbox_send_button = 2131428187;
    /**
     * line1 (2131428188) and line3 (2131428189) are consecutive even though no line2 is declared.
     * The digit in a name says nothing about the value.
     */
    @IdRes
    public static final int line1 = 2131428188;
    @IdRes
    public static final int line3 = 2131428189;
    @IdRes
    public static final int linear = 2131428190;
    @IdRes
    public static final int link_composer_container = 2131428192;
    @IdRes
    public static final int link_container = 2131428193;
    @IdRes
    public static final int link_root = 2131428194;
    @IdRes
    public static final int link_title_bar = 2131428195;
    @IdRes
    public static final int link_view = 2131428196;
    @IdRes
    public static final int linkedin_button = 2131428197;
    @IdRes
    public static final int list = 2131428198;
    @IdRes
    public static final int listMode = 2131428199;
    @IdRes
    public static final int list_item = 2131428203;
    @IdRes
    public static final int live_video_indicator = 2131428213;
    @IdRes
    public static final int loading_indicator = 2131428215;
    @IdRes
    public static final int loading_layout = 2131428216;
    @IdRes
    public static final int loading_view = 2131428217;
    /**
     * The lockscreen_ names from lock_icon-adjacent lockscreenView (2131428219) through
     * lockscreen_viewpager (2131428242) rise by one each, except for a single unnamed value,
     * 2131428233, between lockscreen_prevent_click and lockscreen_right_unlock.
     */
    @IdRes
    public static final int lock_icon = 2131428218;
    @IdRes
    public static final int lockscreenView = 2131428219;
    @IdRes
    public static final int lockscreen_ad_frame = 2131428220;
    @IdRes
    public static final int lockscreen_ad_sub = 2131428221;
    @IdRes
    public static final int lockscreen_coin = 2131428222;
    /**
     * All four lockscreen_guide_content constants (2131428223 to 2131428226) come before all four
     * lockscreen_guide_title constants (2131428227 to 2131428230). A content and the title with
     * the same suffix are therefore four apart, for example content_1 2131428223 and title_1
     * 2131428227, not neighbours. Pair them by name.
     */
    @IdRes
    public static final int lockscreen_guide_content_1 = 2131428223;
    @IdRes
    public static final int lockscreen_guide_content_2 = 2131428224;
    @IdRes
    public static final int lockscreen_guide_content_3 = 2131428225;
    @IdRes
    public static final int lockscreen_guide_content_4 = 2131428226;
    @IdRes
    public static final int lockscreen_guide_title_1 = 2131428227;
    @IdRes
    public static final int lockscreen_guide_title_2 = 2131428228;
    @IdRes
    public static final int lockscreen_guide_title_3 = 2131428229;
    @IdRes
    public static final int lockscreen_guide_title_4 = 2131428230;
    @IdRes
    public static final int lockscreen_left_unlock = 2131428231;
    @IdRes
    public static final int lockscreen_prevent_click = 2131428232;
    @IdRes
    public static final int lockscreen_right_unlock = 2131428234;
    @IdRes
    public static final int lockscreen_skip_ad_button = 2131428235;
    /**
     * lockscreen_tooltip_1 through _4 take 2131428236 to 2131428239, separate from the
     * fragment_lockscreen_close_tooltip set at 2131427941 to 2131427944.
     */
    @IdRes
    public static final int lockscreen_tooltip_1 = 2131428236;
    @IdRes
    public static final int lockscreen_tooltip_2 = 2131428237;
    @IdRes
    public static final int lockscreen_tooltip_3 = 2131428238;
    @IdRes
    public static final int lockscreen_tooltip_4 = 2131428239;
    @IdRes
    public static final int lockscreen_tutorial = 2131428240;
    @IdRes
    public static final int lockscreen_unlock_bar = 2131428241;
    @IdRes
    public static final int lockscreen_viewpager = 2131428242;
    /**
     * main_message_container (2131428254) follows lockscreen_viewpager (2131428242) after eleven
     * unnamed values.
     */
    @IdRes
    public static final int main_message_container = 2131428254;
    @IdRes
    public static final int markwon_drawables_scheduler = 2131428255;
    /**
     * This constant is an ordinary ID value like its neighbours, 2131428256, one above
     * markwon_drawables_scheduler. It is not computed from any text or hash at runtime, since it
     * is a fixed literal.
     */
    @IdRes
    public static final int markwon_drawables_scheduler_last_text_hashcode = 2131428256;
    @IdRes
    public static final int masked = 2131428258;
    @IdRes
    public static final int media_actions = 2131428259;
    @IdRes
    public static final int menu_button = 2131428262;
    @IdRes
    public static final int menu_container = 2131428263;
    @IdRes
    public static final int menu_list = 2131428265;
    @IdRes
    public static final int menu_permission_done = 2131428267;
    @IdRes
    public static final int menu_root = 2131428269;
    @IdRes
    public static final int menu_view = 2131428270;
    @IdRes
    public static final int message = 2131428271;
    @IdRes
    public static final int message_area = 2131428272;
    @IdRes
    public static final int message_area_container = 2131428273;
    @IdRes
    public static final int message_text = 2131428274;
    @IdRes
    public static final int messages_list = 2131428275;
    @IdRes
    public static final int messenger_card_layout = 2131428276;
    @IdRes
    public static final int messenger_container = 2131428277;
    @IdRes
    public static final int metadata = 2131428279;
    @IdRes
    public static final int middle = 2131428280;
    @IdRes
    public static final int migrate_content = 2131428281;
    @IdRes
    public static final int mini = 2131428283;
    @IdRes
    public static final int month_grid = 2131428285;
    @IdRes
    public static final int month_navigation_bar = 2131428286;
    @IdRes
    public static final int month_navigation_fragment_toggle = 2131428287;
    @IdRes
    public static final int month_navigation_next = 2131428288;
    @IdRes
    public static final int month_navigation_previous = 2131428289;
    @IdRes
    public static final int month_title = 2131428290;
    /**
     * The mtrl_ names run without a gap from 2131428296 to 2131428316, in spelling order.
     */
    @IdRes
    public static final int mtrl_calendar_day_selector_frame = 2131428296;
    @IdRes
    public static final int mtrl_calendar_days_of_week = 2131428297;
    @IdRes
    public static final int mtrl_calendar_frame = 2131428298;
    @IdRes
    public static final int mtrl_calendar_main_pane = 2131428299;
    @IdRes
    public static final int mtrl_calendar_months = 2131428300;
    @IdRes
    public static final int mtrl_calendar_selection_frame = 2131428301;
    @IdRes
    public static final int mtrl_calendar_text_input_frame = 2131428302;
    @IdRes
    public static final int mtrl_calendar_year_selector_frame = 2131428303;
    @IdRes
    public static final int mtrl_card_checked_layer_id = 2131428304;
    @IdRes
    public static final int mtrl_child_content_container = 2131428305;
    @IdRes
    public static final int mtrl_internal_children_alpha_tag = 2131428306;
    @IdRes
    public static final int mtrl_motion_snapshot_view = 2131428307;
    @IdRes
    public static final int mtrl_picker_fullscreen = 2131428308;
    @IdRes
    public static final int mtrl_picker_header = 2131428309;
    @IdRes
    public static final int mtrl_picker_header_selection_text = 2131428310;
    @IdRes
    public static final int mtrl_picker_header_title_and_selection = 2131428311;
    @IdRes
    public static final int mtrl_picker_header_toggle = 2131428312;
    @IdRes
    public static final int mtrl_picker_text_input_date = 2131428313;
    @IdRes
    public static final int mtrl_picker_text_input_range_end = 2131428314;
    @IdRes
    public static final int mtrl_picker_text_input_range_start = 2131428315;
    @IdRes
    public static final int mtrl_picker_title_text = 2131428316;
    @IdRes
    public static final int multi_attribute_label = 2131428317;
    @IdRes
    public static final int multiply = 2131428318;
    @IdRes
    public static final int name_container = 2131428320;
    @IdRes
    public static final int name_space = 2131428321;
    @IdRes
    public static final int navigation_header_container = 2131428322;
    @IdRes
    public static final int never = 2131428323;
    @IdRes
    public static final int new_chats_indicator = 2131428325;
    @IdRes
    public static final int new_conversation_button = 2131428326;
    @IdRes
    public static final int new_conversation_card_layout = 2131428327;
    /**
     * no (2131428328) and yes (2131428828) are IDs, as are off and on. They are not booleans, and
     * comparing them with true-or-false values or with each other's ordering carries no meaning.
     */
    @IdRes
    public static final int no = 2131428328;
    @IdRes
    public static final int noLeftAction = 2131428329;
    @IdRes
    public static final int nonExistent = 2131428331;
    @IdRes
    public static final int none = 2131428332;
    @IdRes
    public static final int normal = 2131428333;
    @IdRes
    public static final int note_composer_container = 2131428334;
    @IdRes
    public static final int note_layout = 2131428335;
    @IdRes
    public static final int note_touch_target = 2131428336;
    @IdRes
    public static final int note_view = 2131428337;
    @IdRes
    public static final int notification_app = 2131428339;
    @IdRes
    public static final int notification_background = 2131428340;
    @IdRes
    public static final int notification_main_column = 2131428341;
    @IdRes
    public static final int notification_main_column_container = 2131428342;
    @IdRes
    public static final int notification_pill = 2131428343;
    @IdRes
    public static final int notification_root = 2131428344;
    @IdRes
    public static final int nowrap = 2131428345;
    /**
     * off is 2131428348. office_hours jumps to 2131428360, eleven unnamed values later, and on
     * follows at 2131428362.
     */
    @IdRes
    public static final int off = 2131428348;
    @IdRes
    public static final int office_hours = 2131428360;
    @IdRes
    public static final int ok_btn = 2131428361;
    @IdRes
    public static final int on = 2131428362;
    /**
     * outline (2131428382) is twenty above on (2131428362), with nineteen unnamed values between
     * them.
     */
    @IdRes
    public static final int outline = 2131428382;
    @IdRes
    public static final int overlay = 2131428383;
    @IdRes
    public static final int packed = 2131428384;
    @IdRes
    public static final int panel = 2131428386;
    @IdRes
    public static final int parallax = 2131428387;
    @IdRes
    public static final int parent = 2131428388;
    @IdRes
    public static final int parentPanel = 2131428389;
    @IdRes
    public static final int parent_matrix = 2131428390;
    @IdRes
    public static final int password_toggle = 2131428391;
    /**
     * percent (2131428394) is an ID, not a percentage, and must not be used in size or progress
     * arithmetic.
     */
    @IdRes
    public static final int percent = 2131428394;
    @IdRes
    public static final int photo_view = 2131428402;
    @IdRes
    public static final int picker_indicator = 2131428403;
    @IdRes
    public static final int pin = 2131428404;
    /**
     * pin_code_button_0 through _10 fill 2131428405 to 2131428415 in string order: 0, 1, 10, then
     * 2 to 9. So button_9 is 2131428415, ten above button_0, and button_2 is 2131428408, three
     * above button_0. A keypad that finds a digit's button as button_0 plus the digit reaches the
     * wrong view for every digit from 2 up. pin_code_button_clear follows at 2131428416.
     */
    @IdRes
    public static final int pin_code_button_0 = 2131428405;
    @IdRes
    public static final int pin_code_button_1 = 2131428406;
    /**
     * pin_code_button_10 is 2131428407, squeezed between button_1 (2131428406) and button_2
     * (2131428408) by its spelling.
     */
    @IdRes
    public static final int pin_code_button_10 = 2131428407;
    @IdRes
    public static final int pin_code_button_2 = 2131428408;
    @IdRes
    public static final int pin_code_button_3 = 2131428409;
    @IdRes
    public static final int pin_code_button_4 = 2131428410;
    @IdRes
    public static final int pin_code_button_5 = 2131428411;
    @IdRes
    public static final int pin_code_button_6 = 2131428412;
    @IdRes
    public static final int pin_code_button_7 = 2131428413;
    @IdRes
    public static final int pin_code_button_8 = 2131428414;
    @IdRes
    public static final int pin_code_button_9 = 2131428415;
    @IdRes
    public static final int pin_code_button_clear = 2131428416;
    @IdRes
    public static final int pin_code_fingerprint_imageview = 2131428417;
    @IdRes
    public static final int pin_code_fingerprint_textview = 2131428418;
    /**
     * pin_code_first_row (2131428419), fourth_row (2131428420), second_row (2131428422) and
     * third_row (2131428423) follow word order, not row order. The keyboard_button_ripple constant
     * sits between fourth and second, so row IDs cannot be stepped through by adding one.
     */
    @IdRes
    public static final int pin_code_first_row = 2131428419;
    @IdRes
    public static final int pin_code_fourth_row = 2131428420;
    @IdRes
    public static final int pin_code_keyboard_button_ripple = 2131428421;
    @IdRes
    public static final int pin_code_second_row = 2131428422;
    @IdRes
    public static final int pin_code_third_row = 2131428423;
    @IdRes
    public static final int pin_keyboard = 2131428424;
    @IdRes
    public static final int pin_password = 2131428425;
    @IdRes
    public static final int pin_tutorial = 2131428426;
    @IdRes
    public static final int place_holder = 2131428429;
    @IdRes
    public static final int placeholder = 2131428430;
    @IdRes
    public static final int placeholders_text = 2131428431;
    @IdRes
    public static final int play_pause_button = 2131428432;
    @IdRes
    public static final int positive_button = 2131428435;
    @IdRes
    public static final int post_container = 2131428436;
    @IdRes
    public static final int post_touch_target = 2131428439;
    @IdRes
    public static final int post_view = 2131428440;
    @IdRes
    public static final int pre_chat_form = 2131428441;
    @IdRes
    public static final int preview_avatar = 2131428442;
    @IdRes
    public static final int preview_name = 2131428443;
    @IdRes
    public static final int preview_summary = 2131428444;
    @IdRes
    public static final int profile_toolbar = 2131428450;
    @IdRes
    public static final int profile_toolbar_coordinator = 2131428451;
    @IdRes
    public static final int progress = 2131428452;
    /**
     * progressBar (2131428453) and progress_bar (2131428454) are distinct IDs, as are progress,
     * progress_circular and the other progress_ names. The spelling in a lookup must match the
     * spelling used where the view was given its ID.
     */
    @IdRes
    public static final int progressBar = 2131428453;
    @IdRes
    public static final int progress_bar = 2131428454;
    @IdRes
    public static final int progress_circular = 2131428455;
    @IdRes
    public static final int progress_horizontal = 2131428456;
    @IdRes
    public static final int progress_indicator = 2131428457;
    @IdRes
    public static final int progress_waiting = 2131428458;
    @IdRes
    public static final int prompt_text = 2131428459;
    @IdRes
    public static final int pull_view = 2131428460;
    @IdRes
    public static final int quick_reply_layout = 2131428465;
    @IdRes
    public static final int radial = 2131428466;
    @IdRes
    public static final int radio = 2131428467;
    @IdRes
    public static final int rate_your_conversation_text_view = 2131428468;
    @IdRes
    public static final int reaction_input_view = 2131428469;
    @IdRes
    public static final int reaction_text = 2131428470;
    @IdRes
    public static final int recent_conversation_card_layout = 2131428471;
    @IdRes
    public static final int recent_conversation_header = 2131428472;
    @IdRes
    public static final int rectangle = 2131428473;
    /**
     * recyclerView (2131428475), recycler_view (2131428476) and recyclerview (2131428477) are
     * three consecutive but different IDs. A view carrying any one of them is found only by that
     * exact spelling.
     */
    @IdRes
    public static final int recyclerView = 2131428475;
    @IdRes
    public static final int recycler_view = 2131428476;
    @IdRes
    public static final int recyclerview = 2131428477;
    @IdRes
    public static final int reload_button = 2131428483;
    @IdRes
    public static final int reply_options = 2131428484;
    @IdRes
    public static final int required_indicator = 2131428485;
    @IdRes
    public static final int restart = 2131428488;
    @IdRes
    public static final int reverse = 2131428491;
    @IdRes
    public static final int right = 2131428493;
    @IdRes
    public static final int right_background_container = 2131428494;
    @IdRes
    public static final int right_icon = 2131428495;
    @IdRes
    public static final int right_side = 2131428496;
    @IdRes
    public static final int root_container = 2131428498;
    @IdRes
    public static final int root_view = 2131428499;
    @IdRes
    public static final int rounded = 2131428500;
    @IdRes
    public static final int row = 2131428501;
    /**
     * row_index_key (2131428502) is an ID value like the rest, not a row index. It lies between
     * row (2131428501) and row_reverse (2131428503).
     */
    @IdRes
    public static final int row_index_key = 2131428502;
    @IdRes
    public static final int row_reverse = 2131428503;
    @IdRes
    public static final int save_non_transition_alpha = 2131428505;
    @IdRes
    public static final int save_overlay_view = 2131428506;
    @IdRes
    public static final int scale = 2131428507;
    @IdRes
    public static final int screen = 2131428508;
    @IdRes
    public static final int screen_content = 2131428509;
    @IdRes
    public static final int scrollIndicatorDown = 2131428511;
    @IdRes
    public static final int scrollIndicatorUp = 2131428512;
    /**
     * scrollView (2131428513) and scroll_view (2131428514) are separate IDs, one apart.
     */
    @IdRes
    public static final int scrollView = 2131428513;
    @IdRes
    public static final int scroll_view = 2131428514;
    @IdRes
    public static final int scrollable = 2131428515;
    /**
     * The search_ names from search (2131428516) through search_voice_btn (2131428537) run without
     * a gap. searchView (2131428517) sits between search and search_badge because its capital V
     * sorts before an underscore.
     */
    @IdRes
    public static final int search = 2131428516;
    @IdRes
    public static final int searchView = 2131428517;
    @IdRes
    public static final int search_badge = 2131428518;
    @IdRes
    public static final int search_bar = 2131428519;
    @IdRes
    public static final int search_bar_left_action_container = 2131428520;
    @IdRes
    public static final int search_bar_mic_or_ex = 2131428521;
    @IdRes
    public static final int search_bar_overflow_menu = 2131428522;
    @IdRes
    public static final int search_bar_search_progress = 2131428523;
    @IdRes
    public static final int search_bar_text = 2131428524;
    @IdRes
    public static final int search_button = 2131428525;
    @IdRes
    public static final int search_close_btn = 2131428526;
    @IdRes
    public static final int search_edit_frame = 2131428527;
    @IdRes
    public static final int search_go_btn = 2131428528;
    @IdRes
    public static final int search_icon = 2131428529;
    @IdRes
    public static final int search_input_parent = 2131428530;
    @IdRes
    public static final int search_mag_icon = 2131428531;
    @IdRes
    public static final int search_plate = 2131428532;
    @IdRes
    public static final int search_query_section = 2131428533;
    @IdRes
    public static final int search_results_list = 2131428534;
    @IdRes
    public static final int search_src_text = 2131428535;
    @IdRes
    public static final int search_suggestions_section = 2131428536;
    @IdRes
    public static final int search_voice_btn = 2131428537;
    @IdRes
    public static final int securityView = 2131428538;
    @IdRes
    public static final int see_previous = 2131428539;
    @IdRes
    public static final int seek_bar = 2131428540;
    @IdRes
    public static final int select_dialog_listview = 2131428541;
    @IdRes
    public static final int selected = 2131428542;
    @IdRes
    public static final int send_button = 2131428543;
    @IdRes
    public static final int send_button_fading_background = 2131428544;
    @IdRes
    public static final int sender_name = 2131428545;
    /**
     * sheet_root (2131428568) follows sender_name (2131428545) after twenty-two unnamed values.
     */
    @IdRes
    public static final int sheet_root = 2131428568;
    @IdRes
    public static final int sheet_view = 2131428569;
    @IdRes
    public static final int shimmer_right_view_container = 2131428570;
    @IdRes
    public static final int shortcut = 2131428571;
    @IdRes
    public static final int showCustom = 2131428572;
    @IdRes
    public static final int showHamburger = 2131428573;
    @IdRes
    public static final int showHome = 2131428574;
    @IdRes
    public static final int showSearch = 2131428575;
    @IdRes
    public static final int showTitle = 2131428576;
    @IdRes
    public static final int shutdown_dialog = 2131428577;
    @IdRes
    public static final int shutdown_negative = 2131428578;
    @IdRes
    public static final int shutdown_positive = 2131428579;
    @IdRes
    public static final int simpleRipple = 2131428581;
    /**
     * The skip names are spread with gaps: skip 2131428582, skip_checkbox 2131428586,
     * skip_description 2131428591, skip_dialog 2131428592, skip_negative 2131428594, skip_positive
     * 2131428595, skip_title 2131428598. The dialog's parts are not reachable from skip_dialog by
     * any fixed offset.
     */
    @IdRes
    public static final int skip = 2131428582;
    @IdRes
    public static final int skip_checkbox = 2131428586;
    @IdRes
    public static final int skip_description = 2131428591;
    @IdRes
    public static final int skip_dialog = 2131428592;
    @IdRes
    public static final int skip_negative = 2131428594;
    @IdRes
    public static final int skip_positive = 2131428595;
    @IdRes
    public static final int skip_title = 2131428598;
    @IdRes
    public static final int slide = 2131428599;
    @IdRes
    public static final int smallLabel = 2131428601;
    @IdRes
    public static final int snackbar_action = 2131428603;
    @IdRes
    public static final int snackbar_text = 2131428604;
    @IdRes
    public static final int social_button_layout = 2131428607;
    @IdRes
    public static final int space_around = 2131428608;
    @IdRes
    public static final int space_between = 2131428609;
    @IdRes
    public static final int space_evenly = 2131428610;
    @IdRes
    public static final int spacer = 2131428611;
    @IdRes
    public static final int split_action_bar = 2131428615;
    @IdRes
    public static final int spread = 2131428616;
    @IdRes
    public static final int spread_inside = 2131428617;
    /**
     * src_atop, src_in and src_over (2131428618 to 2131428620) are plain ints, not constants of
     * android.graphics.PorterDuff.Mode, and cannot be passed where a blend mode is expected. The
     * same holds for multiply.
     */
    @IdRes
    public static final int src_atop = 2131428618;
    @IdRes
    public static final int src_in = 2131428619;
    @IdRes
    public static final int src_over = 2131428620;
    @IdRes
    public static final int standard = 2131428622;
    @IdRes
    public static final int start = 2131428624;
    @IdRes
    public static final int status = 2131428625;
    @IdRes
    public static final int status_bar_latest_event_content = 2131428626;
    /**
     * step1_button through step3_button hold 2131428627 to 2131428629 in suffix order.
     */
    @IdRes
    public static final int step1_button = 2131428627;
    @IdRes
    public static final int step2_button = 2131428628;
    @IdRes
    public static final int step3_button = 2131428629;
    @IdRes
    public static final int stretch = 2131428632;
    @IdRes
    public static final int submenuarrow = 2131428635;
    @IdRes
    public static final int submit_area = 2131428636;
    @IdRes
    public static final int suggestions_list = 2131428639;
    @IdRes
    public static final int suggestions_list_container = 2131428640;
    @IdRes
    public static final int summary = 2131428641;
    @IdRes
    public static final int swipe_dismiss = 2131428650;
    @IdRes
    public static final int tabMode = 2131428651;
    @IdRes
    public static final int tabs = 2131428654;
    /**
     * The tag_ names fill 2131428655 to 2131428662 without a gap. The platform's View.setTag(int,
     * Object) accepts only an application-specific resource ID as its key and rejects small
     * literal keys, so ID constants of this kind are what such a key must be.
     */
    @IdRes
    public static final int tag_accessibility_actions = 2131428655;
    @IdRes
    public static final int tag_accessibility_clickable_spans = 2131428656;
    @IdRes
    public static final int tag_accessibility_heading = 2131428657;
    @IdRes
    public static final int tag_accessibility_pane_title = 2131428658;
    @IdRes
    public static final int tag_screen_reader_focusable = 2131428659;
    @IdRes
    public static final int tag_transition_group = 2131428660;
    @IdRes
    public static final int tag_unhandled_key_event_manager = 2131428661;
    @IdRes
    public static final int tag_unhandled_key_listeners = 2131428662;
    /**
     * team_wallpaper_image (2131428678) and teammate_wallpaper_image (2131428679) follow
     * tag_unhandled_key_listeners (2131428662) after fifteen unnamed values. Both are distinct
     * from wallpaper_image and activity_lockscreen_wallpaper.
     */
    @IdRes
    public static final int team_wallpaper_image = 2131428678;
    @IdRes
    public static final int teammate_wallpaper_image = 2131428679;
    @IdRes
    public static final int test_checkbox_android_button_tint = 2131428680;
    @IdRes
    public static final int test_checkbox_app_button_tint = 2131428681;
    @IdRes
    public static final int test_radiobutton_android_button_tint = 2131428682;
    @IdRes
    public static final int test_radiobutton_app_button_tint = 2131428683;
    @IdRes
    public static final int text = 2131428684;
    @IdRes
    public static final int text2 = 2131428685;
    @IdRes
    public static final int textSpacerNoButtons = 2131428687;
    @IdRes
    public static final int textSpacerNoTitle = 2131428688;
    @IdRes
    public static final int text_input_end_icon = 2131428693;
    @IdRes
    public static final int text_input_start_icon = 2131428694;
    @IdRes
    public static final int textinput_counter = 2131428697;
    @IdRes
    public static final int textinput_error = 2131428698;
    @IdRes
    public static final int textinput_helper_text = 2131428699;
    @IdRes
    public static final int textinput_placeholder = 2131428700;
    @IdRes
    public static final int textinput_prefix_text = 2131428701;
    @IdRes
    public static final int textinput_suffix_text = 2131428702;
    @IdRes
    public static final int thumbnail = 2131428704;
    /**
     * time (2131428712) and time_millis (2131428713) are IDs, not times. Treating time_millis as a
     * timestamp would give a fixed value with no relation to any clock.
     */
    @IdRes
    public static final int time = 2131428712;
    @IdRes
    public static final int time_millis = 2131428713;
    @IdRes
    public static final int title = 2131428714;
    @IdRes
    public static final int titleDividerNoCustom = 2131428715;
    @IdRes
    public static final int title_bar_text = 2131428716;
    @IdRes
    public static final int title_container = 2131428717;
    @IdRes
    public static final int title_template = 2131428718;
    @IdRes
    public static final int title_text = 2131428719;
    @IdRes
    public static final int toolbar = 2131428720;
    @IdRes
    public static final int toolbarOutline = 2131428721;
    @IdRes
    public static final int toolbar_content_container = 2131428722;
    @IdRes
    public static final int toolbar_data_container = 2131428723;
    @IdRes
    public static final int toolbar_progress_bar = 2131428724;
    @IdRes
    public static final int toolbar_shadow = 2131428725;
    @IdRes
    public static final int toolbar_title = 2131428726;
    @IdRes
    public static final int toolbar_view = 2131428727;
    @IdRes
    public static final int top = 2131428728;
    @IdRes
    public static final int topPanel = 2131428729;
    @IdRes
    public static final int top_border = 2131428730;
    @IdRes
    public static final int top_padding = 2131428732;
    @IdRes
    public static final int touch_outside = 2131428736;
    /**
     * The transition_ names fill 2131428737 to 2131428741 without a gap, in spelling order.
     */
    @IdRes
    public static final int transition_current_scene = 2131428737;
    @IdRes
    public static final int transition_layout_save = 2131428738;
    @IdRes
    public static final int transition_position = 2131428739;
    @IdRes
    public static final int transition_scene_layoutid_cache = 2131428740;
    @IdRes
    public static final int transition_transform = 2131428741;
    @IdRes
    public static final int transparent_bg = 2131428742;
    @IdRes
    public static final int triangle = 2131428744;
    /**
     * tutorial_arrow, tutorial_button, tutorial_message and tutorial_notification take 2131428745
     * to 2131428748. triangle is just before them at 2131428744, and twitter_button comes after
     * one unnamed value.
     */
    @IdRes
    public static final int tutorial_arrow = 2131428745;
    @IdRes
    public static final int tutorial_button = 2131428746;
    @IdRes
    public static final int tutorial_message = 2131428747;
    @IdRes
    public static final int tutorial_notification = 2131428748;
    @IdRes
    public static final int twitter_button = 2131428750;
    @IdRes
    public static final int unchecked = 2131428751;
    @IdRes
    public static final int underline = 2131428752;
    @IdRes
    public static final int uniform = 2131428753;
    @IdRes
    public static final int unlabeled = 2131428755;
    @IdRes
    public static final int unread = 2131428756;
    @IdRes
    public static final int up = 2131428757;
    @IdRes
    public static final int update_description = 2131428758;
    @IdRes
    public static final int update_dialog = 2131428759;
    @IdRes
    public static final int update_negative = 2131428760;
    @IdRes
    public static final int update_positive = 2131428761;
    @IdRes
    public static final int updated = 2131428763;
    @IdRes
    public static final int upgrade = 2131428764;
    @IdRes
    public static final int useLogo = 2131428765;
    /**
     * video_current_time, video_duration and video_icon are 2131428770 to 2131428772. video_title
     * jumps to 2131428778, so five unnamed values lie between video_icon and video_title.
     */
    @IdRes
    public static final int video_current_time = 2131428770;
    @IdRes
    public static final int video_duration = 2131428771;
    @IdRes
    public static final int video_icon = 2131428772;
    @IdRes
    public static final int video_title = 2131428778;
    @IdRes
    public static final int video_view = 2131428779;
    @IdRes
    public static final int video_view_overlay = 2131428780;
    @IdRes
    public static final int viewPager = 2131428782;
    @IdRes
    public static final int view_offset_helper = 2131428783;
    /**
     * view_tree_lifecycle_owner, view_tree_saved_state_registry_owner and
     * view_tree_view_model_store_owner take 2131428784 to 2131428786. Any of them could fill a tag
     * key because each is a resource ID in the accepted range.
     */
    @IdRes
    public static final int view_tree_lifecycle_owner = 2131428784;
    @IdRes
    public static final int view_tree_saved_state_registry_owner = 2131428785;
    @IdRes
    public static final int view_tree_view_model_store_owner = 2131428786;
    /**
     * visible (2131428793) is an ID, not android.view.View.VISIBLE (0). Passing it to
     * setVisibility would set an invalid value rather than show the view.
     */
    @IdRes
    public static final int visible = 2131428793;
    @IdRes
    public static final int visible_removing_fragment_view_tag = 2131428794;
    /**
     * The vna_ names fill 2131428795 to 2131428807, thirteen constants in spelling order, directly
     * after visible_removing_fragment_view_tag.
     */
    @IdRes
    public static final int vna_bottom_control_panel = 2131428795;
    @IdRes
    public static final int vna_center_button = 2131428796;
    @IdRes
    public static final int vna_control_container = 2131428797;
    @IdRes
    public static final int vna_control_panel_outline = 2131428798;
    @IdRes
    public static final int vna_left_button = 2131428799;
    @IdRes
    public static final int vna_menu_container = 2131428800;
    @IdRes
    public static final int vna_player_type = 2131428801;
    @IdRes
    public static final int vna_right_button = 2131428802;
    @IdRes
    public static final int vna_text_url_preview_title = 2131428803;
    @IdRes
    public static final int vna_video_container = 2131428804;
    @IdRes
    public static final int vna_video_progress = 2131428805;
    @IdRes
    public static final int vna_video_progress_container = 2131428806;
    @IdRes
    public static final int vna_video_view = 2131428807;
    @IdRes
    public static final int wallpaper_image = 2131428810;
    @IdRes
    public static final int welcome_card = 2131428818;
    @IdRes
    public static final int welcome_message = 2131428819;
    @IdRes
    public static final int wide = 2131428821;
    @IdRes
    public static final int width = 2131428822;
    @IdRes
    public static final int withText = 2131428823;
    @IdRes
    public static final int withinBounds = 2131428824;
    @IdRes
    public static final int wrap = 2131428825;
    /**
     * wrap_content (2131428826) is an ID, not ViewGroup.LayoutParams.WRAP_CONTENT (-2). Using it
     * as a layout width or height would request a huge size instead of wrapping.
     */
    @IdRes
    public static final int wrap_content = 2131428826;
    @IdRes
    public static final int wrap_reverse = 2131428827;
    @IdRes
    public static final int yes = 2131428828;
    @IdRes
    public static final int youtube_button = 2131428829;
    /**
     * zero_corner_chip, at 2131428832, holds the largest value in the class. The span from
     * BOTTOM_END (2131427329) is 1503, covering 1504 possible values for fewer than nine hundred
     * names, so most of the gaps noted above are real unnamed values rather than missing entries
     * to be computed.
     */
    @IdRes
    public static final int zero_corner_chip = 2131428832;

    /**
     * Nothing in the class calls this constructor, so the only way to use the class is through its
     * static constants by name.
     */
    private R$id() {}
}
