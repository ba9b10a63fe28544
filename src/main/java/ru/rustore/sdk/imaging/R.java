package ru.rustore.sdk.imaging;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int sdk_imaging_ca_globalsign_intermediate = 2131820552;
        public static int sdk_imaging_ca_globalsign_root = 2131820553;
        public static int sdk_imaging_gts_root_r1 = 2131820554;
        public static int sdk_imaging_gts_root_r4 = 2131820555;
        public static int sdk_imaging_gts_we2 = 2131820556;
        public static int sdk_imaging_gts_wr1 = 2131820557;
        public static int sdk_imaging_gts_wr2 = 2131820558;
        public static int sdk_imaging_gts_wr3 = 2131820559;
        public static int sdk_imaging_gts_wr4 = 2131820560;
        public static int sdk_imaging_harica_dv_tls_rsa = 2131820561;
        public static int sdk_imaging_harica_tls_rsa_root = 2131820562;
        public static int sdk_imaging_le_e5 = 2131820563;
        public static int sdk_imaging_le_e6 = 2131820564;
        public static int sdk_imaging_le_isrg_root_x1 = 2131820565;
        public static int sdk_imaging_le_isrg_root_x2 = 2131820566;
        public static int sdk_imaging_le_r10 = 2131820567;
        public static int sdk_imaging_le_r11 = 2131820568;
        public static int sdk_imaging_le_root_ye = 2131820569;
        public static int sdk_imaging_le_root_yr = 2131820570;
        public static int sdk_imaging_le_ye1 = 2131820571;
        public static int sdk_imaging_le_ye2 = 2131820572;
        public static int sdk_imaging_le_ye3 = 2131820573;
        public static int sdk_imaging_le_yr1 = 2131820574;
        public static int sdk_imaging_le_yr2 = 2131820575;
        public static int sdk_imaging_le_yr3 = 2131820576;
        public static int sdk_imaging_mail_ru_infrastructure_root = 2131820577;
        public static int sdk_imaging_ministry_of_digital_root = 2131820578;
        public static int sdk_imaging_ministry_of_digital_sub = 2131820579;
        public static int sdk_imaging_ministry_of_digital_sub_2024 = 2131820580;
        public static int sdk_imaging_vk_ca = 2131820581;
        public static int sdk_imaging_vk_mail_ca = 2131820582;

        private raw() {
        }
    }
}
