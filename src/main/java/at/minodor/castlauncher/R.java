package at.minodor.castlauncher;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    // ========================================================================
    // Colors
    // ========================================================================
    public static int black = 2131099681;
    public static int purple_200 = 2131100417;
    public static int purple_500 = 2131100418;
    public static int purple_700 = 2131100419;
    public static int teal_200 = 2131100432;
    public static int teal_700 = 2131100433;
    public static int white = 2131100436;
  }

  public static final class drawable {
    private drawable() {}

    // ========================================================================
    // Drawables
    // ========================================================================
    public static int badge_catchup = 2131230842;
    public static int badge_date = 2131230843;
    public static int badge_live = 2131230844;
    public static int banner = 2131230845;
    public static int bg_channel_item = 2131230846;
    public static int button_cancel_focus_selector = 2131230855;
    public static int button_focus_selector = 2131230856;
    public static int button_primary = 2131230857;
    public static int button_secondary = 2131230858;
    public static int channel_item_selector = 2131230859;
    public static int dialog_item_background = 2131230865;
    public static int exit_button_selector = 2131230866;
    public static int focus_selector = 2131230946;
    public static int ic_audio = 2131230948;
    public static int ic_catchup = 2131230955;
    public static int ic_delete = 2131230958;
    public static int ic_folder = 2131230959;
    public static int ic_home = 2131230960;
    public static int ic_launcher_background = 2131230962;
    public static int ic_launcher_foreground = 2131230963;
    public static int ic_mediathek = 2131230967;
    public static int ic_menu = 2131230968;
    public static int ic_pause = 2131230973;
    public static int ic_play = 2131230974;
    public static int ic_radio = 2131230975;
    public static int ic_record = 2131230976;
    public static int ic_record_active = 2131230977;
    public static int ic_stop = 2131230979;
    public static int ic_teletext = 2131230980;
    public static int ic_tv = 2131230981;
    public static int live_indicator = 2131230983;
    public static int logo_container_background = 2131230984;
    public static int overlay_button_background = 2131231057;
    public static int progress_epg = 2131231058;
    public static int tv_banner = 2131231062;
  }

  public static final class id {
    private id() {}

    // ========================================================================
    // UI Elements Buttons
    // ========================================================================
    public static int btnBackToChannels = 2131361881;
    public static int btnBackToFullscreen = 2131361882;
    public static int btnCancelSettings = 2131361883;
    public static int btnCloseAdmin = 2131361884;
    public static int btnEpgCurrentChannel = 2131361885;
    public static int btnExitTv = 2131361886;
    public static int btnOverlayAudio = 2131361887;
    public static int btnOverlayEpg = 2131361888;
    public static int btnOverlayMediathek = 2131361889;
    public static int btnOverlayPlayPause = 2131361890;
    public static int btnOverlayRecord = 2131361891;
    public static int btnOverlayRecordings = 2131361892;
    public static int btnSaveAdmin = 2131361893;
    public static int btnSaveSettings = 2131361894;
    public static int btnTvRadioToggle = 2131361895;
    public static int btnWatchLive = 2131361896;

    // ========================================================================
    // UI Elements Lists / Inputs / Player
    // ========================================================================
    public static int channelList = 2131361907;
    public static int debugText = 2131361931;
    public static int edtAdminM3uUrl = 2131361962;
    public static int edtM3uUrl = 2131361963;
    public static int exoPlayerView = 2131361973;

    // ========================================================================
    // UI Elements ImageViews
    // ========================================================================
    public static int imgBackground = 2131362064;
    public static int imgCatchupBadge = 2131362065;
    public static int imgChannelLogo = 2131362066;
    public static int imgChannelLogoVlc = 2131362067;
    public static int imgCompactCatchupBadge = 2131362068;
    public static int imgCompactLogo = 2131362069;
    public static int imgDialogCatchupBadge = 2131362070;
    public static int imgDialogChannelLogo = 2131362071;
    public static int imgEpgCatchupBadge = 2131362072;
    public static int imgOverlayCatchupBadge = 2131362073;
    public static int imgOverlayLogo = 2131362074;
    public static int imgProgramCatchupBadge = 2131362075;
    public static int imgTvRadioIcon = 2131362076;

    // ========================================================================
    // UI Elements RecyclerView / List Items
    // ========================================================================
    public static int itemRoot = 2131362083;

    // ========================================================================
    // UI Elements Layouts
    // ========================================================================
    public static int layoutCatchupBadge = 2131362089;
    public static int layoutCatchupInfo = 2131362090;
    public static int layoutCatchupSeekbar = 2131362091;
    public static int layoutChannelList = 2131362092;
    public static int layoutCompactOverlay = 2131362093;
    public static int layoutEpgInfoPanel = 2131362094;
    public static int layoutEpgOverlay = 2131362095;
    public static int layoutFullscreen = 2131362096;
    public static int layoutOverlayButtons = 2131362097;
    public static int layoutPreviewContainer = 2131362098;
    public static int layoutProgramRow = 2131362099;
    public static int layoutStreamInfo = 2131362100;
    public static int layoutTimeAxis = 2131362101;

    // ========================================================================
    // UI Elements ListView / RecyclerView
    // ========================================================================
    public static int listChannels = 2131362108;
    public static int listEpg = 2131362109;

    // ========================================================================
    // UI Elements Players / Preview / Progress
    // ========================================================================
    public static int playerView = 2131362218;
    public static int previewLoading = 2131362224;
    public static int previewSurfaceView = 2131362225;
    public static int progressCompactEpg = 2131362226;

    // ========================================================================
    // UI Elements RadioGroup / Settings
    // ========================================================================
    public static int radioGroupAudioMode = 2131362230;
    public static int radioGroupPlayer = 2131362231;
    public static int rbExo = 2131362233;
    public static int rbLiveDreamplayer = 2131362234;
    public static int rbLiveInternal = 2131362235;
    public static int rbPassthrough = 2131362236;
    public static int rbStereo = 2131362237;
    public static int rbVlc = 2131362238;

    // ========================================================================
    // UI Elements RecyclerViews / Root Layouts
    // ========================================================================
    public static int recyclerChannelList = 2131362240;
    public static int recyclerChannels = 2131362241;
    public static int recyclerEpg = 2131362242;
    public static int recyclerPrograms = 2131362243;
    public static int rootLayout = 2131362253;
    public static int rootPlayer = 2131362254;
    public static int rootTvSettings = 2131362255;

    // ========================================================================
    // UI Elements ScrollViews
    // ========================================================================
    public static int scrollPrograms = 2131362266;
    public static int scrollTimeAxis = 2131362267;

    // ========================================================================
    // UI Elements Seekbars / Spinner / Misc
    // ========================================================================
    public static int seekbarCatchup = 2131362280;
    public static int spinnerAudioLanguage = 2131362298;

    // ========================================================================
    // UI Elements TextViews
    // ========================================================================
    public static int txtAdminLiveTv = 2131362376;
    public static int txtAdminTitle = 2131362377;
    public static int txtAppVersion = 2131362378;
    public static int txtAudioTrack = 2131362379;
    public static int txtCatchupDate = 2131362380;
    public static int txtCatchupDuration = 2131362381;
    public static int txtCatchupPosition = 2131362382;
    public static int txtCatchupProgramTime = 2131362383;
    public static int txtCatchupProgramTitle = 2131362384;
    public static int txtCatchupProgress = 2131362385;
    public static int txtCatchupSeekInfo = 2131362386;
    public static int txtCatchupTime = 2131362387;
    public static int txtChannelCount = 2131362388;
    public static int txtChannelEpg = 2131362389;
    public static int txtChannelGroup = 2131362390;
    public static int txtChannelName = 2131362391;
    public static int txtChannelNumber = 2131362392;
    public static int txtCodec = 2131362393;
    public static int txtCompactChannel = 2131362394;
    public static int txtCompactNextTime = 2131362395;
    public static int txtCompactNextTitle = 2131362396;
    public static int txtCompactNowTime = 2131362397;
    public static int txtCompactNowTitle = 2131362398;
    public static int txtCompactTime = 2131362399;
    public static int txtCurrentTime = 2131362400;
    public static int txtDialogChannelName = 2131362401;
    public static int txtDialogEpgNow = 2131362402;
    public static int txtDialogTitle = 2131362403;
    public static int txtEpgChannel = 2131362404;
    public static int txtEpgDate = 2131362405;
    public static int txtEpgDescription = 2131362406;
    public static int txtEpgHint = 2131362407;
    public static int txtEpgInfo = 2131362408;
    public static int txtEpgStatus = 2131362409;
    public static int txtEpgTime = 2131362410;
    public static int txtEpgTitle = 2131362411;
    public static int txtHeaderTime = 2131362412;
    public static int txtHeaderTitle = 2131362413;
    public static int txtInfoDescription = 2131362414;
    public static int txtInfoTitle = 2131362415;
    public static int txtLabelAudioLang = 2131362416;
    public static int txtLabelAudioMode = 2131362417;
    public static int txtLabelM3u = 2131362418;
    public static int txtLabelPlayer = 2131362419;
    public static int txtOverlayChannel = 2131362420;
    public static int txtOverlayNextDesc = 2131362421;
    public static int txtOverlayNextTime = 2131362422;
    public static int txtOverlayNextTitle = 2131362423;
    public static int txtOverlayNowDesc = 2131362424;
    public static int txtOverlayNowTime = 2131362425;
    public static int txtOverlayNowTitle = 2131362426;
    public static int txtOverlayTime = 2131362427;
    public static int txtPreviewChannelName = 2131362428;
    public static int txtProgramCount = 2131362429;
    public static int txtProgramStatus = 2131362430;
    public static int txtProgramTime = 2131362431;
    public static int txtProgramTitle = 2131362432;
    public static int txtResolution = 2131362433;
    public static int txtSettingsTitle = 2131362434;
    public static int txtTimelineStatus = 2131362435;
    public static int txtTimelineTime = 2131362436;
    public static int txtTimelineTitle = 2131362437;
    public static int txtTvRadioToggle = 2131362438;

    // ========================================================================
    // UI Elements Misc
    // ========================================================================
    public static int videoContainer = 2131362444;
    public static int vlcSurfaceView = 2131362453;
    public static int vlcVideoLayout = 2131362454;
    public static int webView = 2131362455;
  }

  public static final class layout {
    private layout() {}

    // ========================================================================
    // Main Views / Screens
    // ========================================================================
    public static int activity_admin = 2131558428;
    public static int activity_cast = 2131558429;
    public static int activity_epg_select = 2131558430;
    public static int activity_live_tv = 2131558431;
    public static int activity_main = 2131558432;
    public static int activity_player = 2131558433;
    public static int activity_timeline_grid = 2131558434;
    public static int activity_tv = 2131558435;
    public static int activity_tv_settings = 2131558436;
    public static int activity_vlc_player = 2131558437;

    // ========================================================================
    // Dialogs / Overlays / Lists
    // ========================================================================
    public static int dialog_channel_item = 2131558454;
    public static int dialog_channel_list = 2131558455;
    public static int dialog_epg_item = 2131558456;
    public static int dialog_epg_list = 2131558457;

    // ========================================================================
    // Items in Lists / Adapter
    // ========================================================================
    public static int item_channel = 2131558470;
    public static int item_epg_program = 2131558471;
    public static int item_epg_timeline = 2131558472;
    public static int item_timeline_channel = 2131558473;
    public static int item_timeline_program = 2131558474;
    public static int item_timeline_program_row = 2131558475;

    // ========================================================================
    // Spinner / Dropdown
    // ========================================================================
    public static int spinner_dropdown_item = 2131558546;
    public static int spinner_item = 2131558547;
  }

  public static final class mipmap {
    private mipmap() {}

    // ========================================================================
    // Launcher Icons (mipmap)
    // ========================================================================
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689473;
  }

  public static final class string {
    private string() {}

    // ========================================================================
    // String resources
    // ========================================================================

    public static int accessibility_service_description = 2131886107;
    public static int accessibility_service_label = 2131886108;
    public static int app_name = 2131886110;
    public static int app_name_old = 2131886111;
  }

  public static final class style {
    private style() {}

    // ========================================================================
    // Styles / Theme
    // ========================================================================
    public static int Theme_CastLauncher = 2131952198;
  }

  public static final class xml {
    private xml() {}

    // ========================================================================
    // XML-Configs / Settings / Provider
    // ========================================================================
    public static int accessibility_service_config = 2132082688;
    public static int backup_rules = 2132082689;
    public static int data_extraction_rules = 2132082690;
    public static int device_admin_receiver = 2132082691;
    public static int file_paths = 2132082692;
  }
}
