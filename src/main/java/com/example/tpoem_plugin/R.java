package com.example.tpoem_plugin;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int company_name = 0x7f060009;
        public static final int creator_id = 0x7f060001;
        public static final int db_name = 0x7f060002;
        public static final int disable_mail = 0x7f060015;
        public static final int disable_print = 0x7f060016;
        public static final int display_copyrights = 0x7f060011;
        public static final int display_help = 0x7f060012;
        public static final int display_operating_mode = 0x7f06000f;
        public static final int display_powered_by = 0x7f060014;
        public static final int display_revision = 0x7f06000e;
        public static final int display_tryit_buttons = 0x7f060010;
        public static final int display_version_info = 0x7f060013;
        public static final int export_root_element_name = 0x7f060003;
        public static final int is_site_oem = 0x7f060017;
        public static final int oem_app_name = 0x7f060008;
        public static final int oem_no_reg_required = 0x7f060007;
        public static final int project_revision = 0x7f06000d;
        public static final int site_oem_guid = 0x7f060018;
        public static final int subdir_data_forimport = 0x7f060006;
        public static final int subdir_systeminfo_system = 0x7f060005;
        public static final int subdir_tracerplus_noversion = 0x7f060004;
        public static final int support_email = 0x7f06000b;
        public static final int tpc_sync_port = 0x7f06000c;
        public static final int website_url = 0x7f06000a;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
    }
}
