package com.weldalin.alertewingleman;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class id {
        private id() {}
        public static int appRoot = 0x7f050026;
        public static int stationMap = 0x7f0500ac;
        public static int statusCard = 0x7f0500ad;
        public static int statusEmoji = 0x7f0500ae;
        public static int statusTitle = 0x7f0500b0;
        public static int currentFooterNotice = 0x7f05002d;
        public static int monitorSwitch = 0x7f050089;
        public static int feedbackButton = 0x7f05003f;
        public static int statusSubtitle = 0x7f0500af;
        public static int updateValue = 0x7f0500cc;
        public static int currentSwipe = 0x7f05002f;
        public static int tropicalCard = 0x7f0500bf;
        public static int tropicalSwitch = 0x7f0500c6;
        public static int tropicalWindValue = 0x7f0500c9;
        public static int tropicalWindUnitLabel = 0x7f0500c8;
        public static int tropicalGustValue = 0x7f0500c3;
        public static int tropicalGustUnitLabel = 0x7f0500c2;
        public static int tropicalDetailValue = 0x7f0500c0;
        public static int tropicalHistory = 0x7f0500c4;
        public static int tropicalDirectionValue = 0x7f0500c1;
        public static int tropicalUpdateValue = 0x7f0500c7;
        public static int tropicalSourceButton = 0x7f0500c5;
        public static int passyCard = 0x7f05009a;
        public static int passySwitch = 0x7f0500a2;
        public static int passyWindValue = 0x7f0500a6;
        public static int passyWindUnitLabel = 0x7f0500a5;
        public static int passyGustValue = 0x7f05009e;
        public static int passyGustUnitLabel = 0x7f05009d;
        public static int passyDetailValue = 0x7f05009b;
        public static int passyHistory = 0x7f05009f;
        public static int passyDirectionValue = 0x7f05009c;
        public static int passyUpdateValue = 0x7f0500a3;
        public static int passySourceButton = 0x7f0500a1;
        public static int passyWebcamLink = 0x7f0500a4;
        public static int passySallanchesLink = 0x7f0500a0;
        public static int nernierCard = 0x7f05008a;
        public static int nernierSwitch = 0x7f050091;
        public static int nernierWindValue = 0x7f050094;
        public static int nernierWindUnitLabel = 0x7f050093;
        public static int nernierGustValue = 0x7f05008e;
        public static int nernierGustUnitLabel = 0x7f05008d;
        public static int nernierDetailValue = 0x7f05008b;
        public static int nernierHistory = 0x7f05008f;
        public static int nernierDirectionValue = 0x7f05008c;
        public static int nernierUpdateValue = 0x7f050092;
        public static int nernierSourceButton = 0x7f050090;
        public static int genthodCard = 0x7f050066;
        public static int genthodSwitch = 0x7f05006d;
        public static int genthodWindValue = 0x7f050070;
        public static int genthodWindUnitLabel = 0x7f05006f;
        public static int genthodGustValue = 0x7f05006a;
        public static int genthodGustUnitLabel = 0x7f050069;
        public static int genthodDetailValue = 0x7f050067;
        public static int genthodHistory = 0x7f05006b;
        public static int genthodDirectionValue = 0x7f050068;
        public static int genthodUpdateValue = 0x7f05006e;
        public static int genthodSourceButton = 0x7f05006c;
        public static int vengeronCard = 0x7f0500ce;
        public static int vengeronSwitch = 0x7f0500d2;
        public static int vengeronGustUnitLabel = 0x7f0500cf;
        public static int vengeronHistory = 0x7f0500d0;
        public static int vengeronSourceButton = 0x7f0500d1;
        public static int vengeronWindUnitLabel = 0x7f0500d3;
        public static int lepignyCard = 0x7f050077;
        public static int lepignySwitch = 0x7f05007e;
        public static int lepignyWindValue = 0x7f050081;
        public static int lepignyWindUnitLabel = 0x7f050080;
        public static int lepignyGustValue = 0x7f05007b;
        public static int lepignyGustUnitLabel = 0x7f05007a;
        public static int lepignyDetailValue = 0x7f050078;
        public static int lepignyHistory = 0x7f05007c;
        public static int lepignyDirectionValue = 0x7f050079;
        public static int lepignyUpdateValue = 0x7f05007f;
        public static int lepignySourceButton = 0x7f05007d;
        public static int evionnazCard = 0x7f050034;
        public static int evionnazSwitch = 0x7f05003b;
        public static int evionnazWindValue = 0x7f05003e;
        public static int evionnazWindUnitLabel = 0x7f05003d;
        public static int evionnazGustValue = 0x7f050038;
        public static int evionnazGustUnitLabel = 0x7f050037;
        public static int evionnazDetailValue = 0x7f050035;
        public static int evionnazHistory = 0x7f050039;
        public static int evionnazDirectionValue = 0x7f050036;
        public static int evionnazUpdateValue = 0x7f05003c;
        public static int evionnazSourceButton = 0x7f05003a;
        public static int openMeteoSourceButton = 0x7f050099;
        public static int bottomNavigation = 0x7f050029;
        public static int currentTab = 0x7f050030;
        public static int forecastTab = 0x7f050062;
        public static int mapTab = 0x7f050088;
        public static int settingsTab = 0x7f0500ab;
        public static int currentPage = 0x7f05002e;
        public static int forecastPage = 0x7f050054;
        public static int mapPage = 0x7f050086;
        public static int settingsPage = 0x7f0500aa;
        public static int forecastSwipe = 0x7f050060;
        public static int forecastSwitch = 0x7f050061;
        public static int forecastStatusCard = 0x7f05005d;
        public static int forecastStatusTitle = 0x7f05005f;
        public static int forecastPeakValue = 0x7f05005b;
        public static int forecastWindowValue = 0x7f050064;
        public static int forecastDirectionValue = 0x7f050044;
        public static int forecastUpdatedValue = 0x7f050063;
        public static int forecastSourceButton = 0x7f05005c;
        public static int forecastStatusDetail = 0x7f05005e;
        public static int forecastHourTableTitle = 0x7f050045;
        public static int forecastHourlyScroll = 0x7f050047;
        public static int forecastHourlyContainer = 0x7f050046;
        public static int forecastDaysScroll = 0x7f050041;
        public static int forecastDaysContainer = 0x7f050040;
        public static int forecastDetailsTitle = 0x7f050043;
        public static int forecastDetailsContainer = 0x7f050042;
        public static int mapLemanButton = 0x7f050084;
        public static int mapMartignyButton = 0x7f050085;
        public static int mapPassyButton = 0x7f050087;
        public static int forecastLemanScroll = 0x7f05004c;
        public static int forecastMartignyScroll = 0x7f050052;
        public static int forecastPassyScroll = 0x7f050059;
        public static int forecastPassyCard = 0x7f050055;
        public static int forecastPassyLocation = 0x7f050057;
        public static int forecastPassyRecommendation = 0x7f050058;
        public static int forecastPassyZoneButton = 0x7f05005a;
        public static int forecastPassyChart = 0x7f050056;
        public static int forecastMartignyCard = 0x7f05004e;
        public static int forecastMartignyLocation = 0x7f050050;
        public static int forecastMartignyRecommendation = 0x7f050051;
        public static int forecastMartignyZoneButton = 0x7f050053;
        public static int forecastMartignyChart = 0x7f05004f;
        public static int forecastLemanCard = 0x7f050048;
        public static int forecastLemanLocation = 0x7f05004a;
        public static int forecastLemanRecommendation = 0x7f05004b;
        public static int forecastLemanZoneButton = 0x7f05004d;
        public static int forecastLemanChart = 0x7f050049;
        public static int windValue = 0x7f0500d4;
        public static int gustValue = 0x7f050071;
        public static int directionValue = 0x7f050033;
        public static int detailValue = 0x7f050031;
        public static int unitButton = 0x7f0500ca;
        public static int thresholdInput = 0x7f0500bb;
        public static int thresholdUnitLabel = 0x7f0500bc;
        public static int saveButton = 0x7f0500a9;
        public static int updatesSection = 0x7f0500cd;
        public static int installedVersionValue = 0x7f050075;
        public static int updateAutoSwitch = 0x7f0500cb;
        public static int checkUpdateButton = 0x7f05002a;
        public static int creditText = 0x7f05002c;
    }

    public static final class string {
        private string() {}
        public static int app_credit = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int navy = 0x7f020008;
        public static int lake_blue = 0x7f020005;
        public static int lake_blue_dark = 0x7f020006;
        public static int surface = 0x7f02000d;
        public static int surface_outline = 0x7f02000e;
        public static int foam = 0x7f020003;
        public static int muted = 0x7f020007;
        public static int go_green = 0x7f020004;
        public static int warning_orange = 0x7f02000f;
        public static int critical_red = 0x7f020002;
        public static int calm_blue = 0x7f020001;
        public static int amber = 0x7f020000;
        public static int white = 0x7f020010;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card = 0x7f040001;
        public static int bg_screen = 0x7f040007;
        public static int bg_status = 0x7f040009;
        public static int bg_button = 0x7f040000;
        public static int bg_source_link = 0x7f040008;
        public static int bg_hour_cell = 0x7f040003;
        public static int bg_hour_cell_fonce = 0x7f040004;
        public static int bg_map_legend = 0x7f040005;
        public static int bg_forecast_metric = 0x7f040002;
        public static int bg_nav_selected = 0x7f040006;
        public static int ic_app = 0x7f04000b;
        public static int ic_wind = 0x7f040010;
        public static int ic_map = 0x7f04000e;
        public static int ic_forecast = 0x7f04000d;
        public static int ic_settings = 0x7f04000f;
        public static int ic_external_link = 0x7f04000c;
        public static int passy_ilettes = 0x7f04001d;
        public static int petit_lac_leman = 0x7f04001e;
        public static int evionnaz_vernayaz = 0x7f04000a;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0b0000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f090000;
    }
}
