package com.evvenix.android.pos;

public final class R {
    private R() {}

    public static final class color {
        public static int cardview_dark_background = 2131034155;
        public static int colorAccent = 2131034159;
        public static int colorDarkGray = 2131034160;
        public static int colorDeepJamun = 2131034161;
        public static int colorGrey = 2131034162;
        public static int colorJamun = 2131034163;
        public static int colorLightMango = 2131034164;
        public static int colorMango = 2131034165;
        public static int colorPrimary = 2131034166;
        public static int colorPrimaryDark = 2131034167;
        public static int colorSuperLightMango = 2131034168;
        public static int colorWhite = 2131034169;
        public static int colorYellow = 2131034170;

        private color() {}
    }

    public static final class dimen {
        public static int progress_spinner_text_size = 2131100443;

        private dimen() {}
    }

    public static final class drawable {
        public static int barcode = 2131165305;
        public static int ic_arrow_back_white_24dp = 2131165341;
        public static int ic_evvenix_logo = 2131165348;
        public static int ic_close_24dp = 2131165351;
        public static int ic_edit_24dp = 2131165352;
        public static int ic_file_download_24dp = 2131165353;
        public static int ic_fine_dining_24dp = 2131165354;
        public static int ic_icons8_gmail = 2131165355;
        public static int ic_icons8_whatsapp = 2131165356;
        public static int ic_launcher_background = 2131165358;
        public static int ic_logout_24dp = 2131165359;
        public static int ic_menu_black_24dp = 2131165363;
        public static int ic_pos_history_24dp = 2131165368;
        public static int ic_pos_home_24dp = 2131165369;
        public static int ic_qsr_kot_24dp = 2131165370;
        public static int login_icon = 2131165374;
        public static int pos_barcode_button = 2131165447;
        public static int pos_card_panel = 2131165448;
        public static int pos_item_delete = 2131165449;
        public static int pos_primary_button = 2131165450;
        public static int pos_print_button = 2131165451;
        public static int pos_qty_button = 2131165452;
        public static int pos_rounded_button = 2131165453;
        public static int pos_secondary_button = 2131165454;
        public static int pos_total_bar_bg = 2131165455;
        public static int rounded_edittext = 2131165456;
        public static int xtag = 2131165460;

        private drawable() {}
    }

    public static final class font {

        public static int fontello = 2131230720;

        private font() {}
    }

    public static final class id {
        public static int accept_option_button = 2131296287;
        public static int addUserdetails_adv_rev = 2131296344;
        public static int add_adv_rcv = 2131296345;
        public static int adjust_advanced_button = 2131296346;
        public static int adjust_payment_receipt = 2131296348;
        public static int advance_rcv_amt = 2131296350;
        public static int advance_rcv_amt_field = 2131296351;
        public static int amt_text_label = 2131296357;
        public static int back_button = 2131296369;
        public static int barcode_scan = 2131296370;
        public static int bill_total_text_view = 2131296376;
        public static int billing_mode_title = 2131296377;
        public static int bottom_container = 2131296380;
        public static int btn_clear_all = 2131296385;
        public static int cab_amount = 2131296387;
        public static int cab_date = 2131296388;
        public static int cab_mobile = 2131296389;
        public static int cab_name = 2131296390;
        public static int cab_paymode = 2131296391;
        public static int cab_pupose = 2131296392;
        public static int cab_reference = 2131296393;
        public static int cancel_bill_button = 2131296396;
        public static int cancel_option_button = 2131296398;
        public static int card_view = 2131296399;
        public static int clearFilter = 2131296413;
        public static int clear_kot_filter = 2131296414;
        public static int close_button_layout = 2131296419;
        public static int close_side_menu_button = 2131296420;
        public static int constraintLayout = 2131296426;
        public static int container_toolbar = 2131296428;
        public static int content_frame = 2131296431;
        public static int custom_share_linear_layout_id = 2131296441;
        public static int decrease_qty = 2131296451;
        public static int delete_item = 2131296459;
        public static int delivery_spinner = 2131296460;
        public static int discount_field = 2131296477;
        public static int discount_text_label = 2131296478;
        public static int display_pdf_container = 2131296480;
        public static int display_reciept = 2131296481;
        public static int drawer_layout = 2131296490;
        public static int edit_text_display_header = 2131296498;
        public static int email = 2131296501;
        public static int email_login_form = 2131296502;
        public static int email_sign_in_button = 2131296503;
        public static int fine_action_bar = 2131296518;
        public static int fine_add_product = 2131296519;
        public static int fine_barcode_icon = 2131296520;
        public static int fine_bill_generate = 2131296521;
        public static int fine_cancel = 2131296522;
        public static int fine_comments = 2131296523;
        public static int fine_content_container = 2131296524;
        public static int fine_dining = 2131296525;
        public static int fine_dining_title = 2131296526;
        public static int fine_entry_card = 2131296527;
        public static int fine_kot_details_card = 2131296528;
        public static int fine_order_history = 2131296529;
        public static int fine_product_code = 2131296530;
        public static int fine_product_count = 2131296531;
        public static int fine_product_name = 2131296532;
        public static int fine_product_qty = 2131296533;
        public static int fine_product_table = 2131296534;
        public static int fine_save_kot = 2131296535;
        public static int fine_surface_close_button = 2131296536;
        public static int fine_surface_view_container = 2131296537;
        public static int fine_table_no = 2131296538;
        public static int fine_waiter_name = 2131296539;
        public static int framelayout = 2131296551;
        public static int grand_total_field = 2131296557;
        public static int header_text_toolbar = 2131296563;
        public static int header_text_toolbar_2 = 2131296564;
        public static int his_cab_amount = 2131296568;
        public static int his_cab_choose_amt = 2131296569;
        public static int his_cab_date = 2131296570;
        public static int his_cab_mobile = 2131296571;
        public static int his_cab_name = 2131296572;
        public static int his_cab_purpose = 2131296573;
        public static int his_cab_reference = 2131296574;
        public static int his_cab_txid = 2131296575;
        public static int his_useless = 2131296576;
        public static int history_page = 2131296577;
        public static int history_page_kot = 2131296578;
        public static int home_page = 2131296581;
        public static int horizontalView = 2131296583;
        public static int imageView = 2131296593;
        public static int increase_qty = 2131296596;
        public static int invoice_history_table = 2131296600;
        public static int item_amt = 2131296604;
        public static int item_disc = 2131296605;
        public static int item_name = 2131296606;
        public static int item_qty = 2131296607;
        public static int item_rate = 2131296608;
        public static int kot_header_layout = 2131296612;
        public static int kot_history_table = 2131296613;
        public static int kot_horizontal_view = 2131296614;
        public static int kot_item_code = 2131296615;
        public static int kot_item_name = 2131296616;
        public static int kot_item_price = 2131296617;
        public static int kot_item_qty = 2131296618;
        public static int kot_item_status = 2131296619;
        public static int kot_item_total = 2131296620;
        public static int kot_search_end_date = 2131296621;
        public static int kot_search_start_date = 2131296622;
        public static int kot_status_spinner = 2131296623;
        public static int kot_vertical_scroll = 2131296624;
        public static int layout_customer_details = 2131296627;
        public static int listView = 2131296636;
        public static int loading_logo = 2131296639;
        public static int login = 2131296640;
        public static int login_form = 2131296641;
        public static int login_progress = 2131296642;
        public static int logout = 2131296643;
        public static int mail_icon_id = 2131296645;
        public static int password = 2131296750;
        public static int popup_clear = 2131296758;
        public static int popup_close = 2131296759;
        public static int popup_save = 2131296760;
        public static int popup_search = 2131296761;
        public static int popup_update = 2131296762;
        public static int pos_add_item2 = 2131296763;
        public static int pos_barcode = 2131296764;
        public static int pos_bill_amount = 2131296765;
        public static int pos_billing_frame_layout_1 = 2131296766;
        public static int pos_billing_linear_layout1 = 2131296767;
        public static int pos_billing_linear_layout2 = 2131296768;
        public static int pos_billing_relative_layout1 = 2131296769;
        public static int pos_card_view_item = 2131296770;
        public static int pos_container_toolbar = 2131296771;
        public static int pos_discount_amount = 2131296772;
        public static int pos_edit_text1 = 2131296773;
        public static int pos_edit_text2 = 2131296774;
        public static int pos_edit_text3 = 2131296775;
        public static int pos_edit_text4 = 2131296776;
        public static int pos_edit_text5 = 2131296777;
        public static int pos_edit_text_layout_1 = 2131296778;
        public static int pos_edit_text_layout_2 = 2131296779;
        public static int pos_edit_text_layout_3 = 2131296780;
        public static int pos_edit_text_layout_4 = 2131296781;
        public static int pos_edit_text_layout_5 = 2131296782;
        public static int pos_item_amount = 2131296783;
        public static int pos_item_amt = 2131296784;
        public static int pos_item_disc_percentage = 2131296785;
        public static int pos_item_name = 2131296786;
        public static int pos_item_quantity = 2131296787;
        public static int pos_item_rate = 2131296788;
        public static int pos_logo = 2131296789;
        public static int pos_main_container = 2131296790;
        public static int pos_popup_layout_1 = 2131296791;
        public static int pos_radio_button1 = 2131296792;
        public static int pos_recycle_view = 2131296793;
        public static int pos_shop_id = 2131296794;
        public static int pos_sliding_tabs = 2131296795;
        public static int pos_toolbar = 2131296796;
        public static int pos_toolbar_Layout = 2131296797;
        public static int pos_total_amount = 2131296798;
        public static int pos_user_address = 2131296799;
        public static int pos_user_email = 2131296800;
        public static int pos_user_gst = 2131296801;
        public static int pos_user_name = 2131296802;
        public static int pos_user_phone = 2131296803;
        public static int pos_user_xtag = 2131296804;
        public static int pos_view_pager = 2131296805;
        public static int print_bill_button = 2131296809;
        public static int print_invoice_checkbox = 2131296810;
        public static int print_reciept = 2131296811;
        public static int product_count_text_view = 2131296812;
        public static int product_id = 2131296813;
        public static int product_tax_amt = 2131296814;
        public static int product_tax_category = 2131296815;
        public static int product_tax_slab = 2131296816;
        public static int progressBar = 2131296817;
        public static int progress_msg = 2131296820;
        public static int qsr_kot = 2131296821;
        public static int qty_text_label = 2131296822;
        public static int radio_btn_group = 2131296824;
        public static int rate_text_label = 2131296825;
        public static int reciept_print_framelayout = 2131296827;
        public static int scrolling_customer_details = 2131296849;
        public static int searchUserdetails_adv_rev = 2131296850;
        public static int search_bar = 2131296852;
        public static int search_end_date = 2131296856;
        public static int search_invoice_button = 2131296858;
        public static int search_invoice_number = 2131296859;
        public static int search_kot_button = 2131296860;
        public static int search_kot_number = 2131296861;
        public static int search_start_date = 2131296865;
        public static int search_user_details = 2131296866;
        public static int select_product = 2131296869;
        public static int share_invoice_checkbox = 2131296872;
        public static int shop_name_header = 2131296875;
        public static int shop_product_code = 2131296876;
        public static int show_reciept = 2131296881;
        public static int side_nav_shop_name = 2131296882;
        public static int side_nav_shop_user_type = 2131296883;
        public static int side_nav_shop_xtag = 2131296884;
        public static int side_navigation_menu = 2131296885;
        public static int success_messages = 2131296917;
        public static int surfaceView_close_button = 2131296919;
        public static int surface_view_container = 2131296920;
        public static int tableLayout = 2131296922;
        public static int tablerow = 2131296923;
        public static int test = 2131296938;
        public static int test2 = 2131296939;
        public static int test3 = 2131296940;
        public static int textView = 2131296948;
        public static int toolbar_Layout = 2131296963;
        public static int total_net_pay = 2131296966;
        public static int total_net_pay_field = 2131296967;
        public static int tv_with_spinner_behavior = 2131296980;
        public static int txn_cab_invoiceno = 2131296981;
        public static int txn_cab_modeofpayment = 2131296982;
        public static int txn_end_date = 2131296983;
        public static int txn_mob = 2131296984;
        public static int txn_name = 2131296985;
        public static int txn_reference = 2131296986;
        public static int txn_start_date = 2131296987;
        public static int whatsapp_icon_id = 2131297003;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131492892;
        public static int activity_pos_home = 2131492893;
        public static int activity_pos_shop_list = 2131492894;
        public static int activity_search_results = 2131492895;
        public static int activity_splash_screen = 2131492896;
        public static int adjust_payment_receipt_popup = 2131492897;
        public static int custom_layout_pos_items = 2131492899;
        public static int custom_layout_print_options = 2131492900;
        public static int custom_pos_shop_list = 2131492901;
        public static int custom_share_view = 2131492902;
        public static int fragment_fine_dining_kot_history = 2131492918;
        public static int fragment_fine_dining_order = 2131492919;
        public static int fragment_pos_billing = 2131492920;
        public static int fragment_pos_customer_details = 2131492921;
        public static int fragment_pos_invoice_history = 2131492922;
        public static int fragment_pos_reciept = 2131492923;
        public static int item_kot_product = 2131492927;
        public static int item_product_autocomplete_compact = 2131492928;
        public static int nav_header = 2131492980;
        public static int pos_edit_items_popup = 2131492987;
        public static int table_layout1 = 2131492995;

        private layout() {}
    }

    public static final class menu {
        public static int navigation_menu = 2131623936;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher_foreground = 2131689472;
        public static int pos_logo = 2131689473;
        public static int pos_logo_round = 2131689474;

        private mipmap() {}
    }

    public static final class raw {
        public static int beep3 = 2131820544;
        public static int beep5 = 2131820545;

        private raw() {}
    }

    public static final class string {
        public static int Close = 2131886080;
        public static int Open = 2131886081;
        public static int action_sign_in = 2131886109;
        public static int action_sign_in_short = 2131886110;
        public static int add_advancercv = 2131886111;
        public static int adjust_advanced = 2131886112;
        public static int adv_received = 2131886113;
        public static int amount = 2131886114;
        public static int app_name = 2131886116;
        public static int bill_amount = 2131886118;
        public static int cancel = 2131886132;
        public static int cancel_advanced = 2131886133;
        public static int cancel_bill = 2131886134;
        public static int chooseAmt = 2131886138;
        public static int clear = 2131886139;
        public static int date = 2131886159;
        public static int dialog_app_update = 2131886160;
        public static int discount_amount = 2131886161;
        public static int end_date = 2131886162;
        public static int error_field_required = 2131886164;
        public static int google_maps_key = 2131886169;
        public static int mobile = 2131886211;
        public static int net_payable = 2131886274;
        public static int paymentmode = 2131886280;
        public static int print_bill = 2131886281;
        public static int processing = 2131886282;
        public static int prompt_email = 2131886283;
        public static int prompt_password = 2131886284;
        public static int prompt_search = 2131886285;
        public static int purpose = 2131886286;
        public static int rcvfrom = 2131886287;
        public static int reference = 2131886288;
        public static int save = 2131886289;
        public static int search = 2131886290;
        public static int slno = 2131886297;
        public static int start_date = 2131886298;
        public static int tag = 2131886300;
        public static int total_amount = 2131886301;
        public static int update = 2131886302;
        public static int userName = 2131886303;

        private string() {}
    }

    public static final class style {
        public static int AppCompatAlertDialogStyle = 2131951630;
        public static int AppTheme = 2131951631;
        public static int AppTheme_AppBarOverlay = 2131951632;
        public static int AppTheme_NoActionBar = 2131951633;
        public static int AppTheme_PopupOverlay = 2131951634;
        public static int MySearchViewStyle = 2131951934;
        public static int NavigationTheme = 2131951935;

        private style() {}
    }

    public static final class xml {
        public static int file_list = 2132082688;

        private xml() {}
    }
}
