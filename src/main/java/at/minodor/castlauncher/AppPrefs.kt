/*
 * Holds the shared-preferences file name, setting keys, integer codes for the mode settings and
 * fallback values used across the launcher. getPrefs opens that one private file, and
 * ensureDefaults seeds it. ensureDefaults checks each of a fixed set of keys and writes a default
 * only where the key is absent, so values already stored are never overwritten. The integer codes
 * are what the mode keys hold, and ensureDefaults writes some of them as the starting values.
 */
package at.minodor.castlauncher

import android.content.Context

/**
 * Every key in this file lives in the single private file with this name, so changing the name
 * starts over with an empty file and leaves the old settings behind.
 */
const val PREFS_NAME = "castlauncher_prefs"
const val KEY_M3U_URL = "m3u_url"

const val KEY_REGISTRATION_SERVER = "registration_server"
const val KEY_CUSTOMER_FOLDER = "customer_folder"
const val KEY_ROOM_ID = "room_id"
const val KEY_ROOM_NUMBER = "room_number"
const val KEY_KIOSK_MODE = "kiosk_mode"

const val KEY_LIVE_TV_MODE = "live_tv_mode"
const val KEY_CODEC_MODE = "codec_mode"
const val KEY_CHANNEL_ORDER = "channel_order"
const val KEY_PREFERRED_AUDIO_LANGUAGE = "preferred_audio_language"
const val KEY_AUDIO_OUTPUT_MODE = "audio_output_mode"
const val KEY_TV_PLAYER_MODE = "tv_player_mode"
const val KEY_HOME_DISABLED = "home_disabled"
const val KEY_DVR_ENABLED = "dvr_enabled"
const val KEY_RECORDING_ENABLED = "recording_enabled"
const val KEY_RECORDING_PATH = "recording_usb_path"
const val KEY_AUTO_PLAY_LAST_CHANNEL = "auto_play_last_channel"
const val KEY_CHANNEL_SOURCE = "channel_source"
const val KEY_CATCHUP_ENABLED = "catchup_enabled"
const val KEY_LOCAL_SERVER = "local_server"
const val KEY_HIDDEN_APPS = "hidden_apps"
const val KEY_VOICE_CONTROL_DISABLED = "voice_control_disabled"

const val CHANNEL_SOURCE_M3U = "m3u"
const val CHANNEL_SOURCE_JSON = "json"

const val REQUEST_CODE_RECORDING_PATH = 9001

/**
 * Stored as an int under KEY_AUDIO_OUTPUT_MODE; ensureDefaults seeds AUDIO_OUTPUT_STEREO.
 */
const val AUDIO_OUTPUT_STEREO = 0
const val AUDIO_OUTPUT_SURROUND_51 = 1
const val AUDIO_OUTPUT_PASSTHROUGH = 2

/**
 * Written as a string set under KEY_HIDDEN_APPS only when that key is missing, so changes to this
 * set never reach a device that already has the key.
 */
val DEFAULT_HIDDEN_APPS = setOf(
    "com.netflix.ninja",
    "com.netflix.mediaclient",
    "com.google.android.youtube.tv",
    "com.google.android.youtube",
    "com.disney.disneyplus",
    "com.amazon.amazonvideo.livingroom",
    "com.amazon.avod.thirdpartyclient",
    "com.amazon.firetv.youtube"
)

/**
 * CODEC_MODE_VLC and TV_PLAYER_VLC are both 0; they are stored under different keys, so the two
 * settings stay independent.
 */
const val CODEC_MODE_VLC = 0
const val CODEC_MODE_EXO = 1

const val MODE_LIVE_TV_DREAMPLAYER = 0
const val MODE_LIVE_TV_INTERNAL = 1
const val TV_PLAYER_VLC = 0
const val TV_PLAYER_EXO = 1

/**
 * ensureDefaults does not write these keys, nor the registration, customer and room keys below.
 */
const val DEFAULT_HOME_DISABLED = false
const val DEFAULT_AUTO_PLAY_LAST_CHANNEL = false

const val DEFAULT_REGISTRATION_SERVER = "https://cast.example"
const val DEFAULT_CUSTOMER_FOLDER = "demo"
const val DEFAULT_ROOM_ID = ""

const val DEFAULT_M3U_URL = "http://tv.example/iptv.m3u8"
const val DEFAULT_VOICE_CONTROL_DISABLED = true

fun getPrefs(context: Context) =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

const val DEFAULT_AUDIO_LANGUAGE = "deu"

/**
 * Safe to call on every start: a key that is present keeps its value, whatever its type, and a
 * missing key gets the default.
 */
fun ensureDefaults(context: Context) {
    val prefs = getPrefs(context)
    // One editor gathers every missing default so that a single apply stores them together.
    val editor = prefs.edit()
    
    if (!prefs.contains(KEY_M3U_URL)) {
        editor.putString(KEY_M3U_URL, DEFAULT_M3U_URL)
    }
    
    if (!prefs.contains(KEY_LIVE_TV_MODE)) {
        editor.putInt(KEY_LIVE_TV_MODE, MODE_LIVE_TV_INTERNAL)
    }
    
    if (!prefs.contains(KEY_CODEC_MODE)) {
        editor.putInt(KEY_CODEC_MODE, CODEC_MODE_VLC)
    }
    
    if (!prefs.contains(KEY_PREFERRED_AUDIO_LANGUAGE)) {
        editor.putString(KEY_PREFERRED_AUDIO_LANGUAGE, DEFAULT_AUDIO_LANGUAGE)
    }
    
    if (!prefs.contains(KEY_AUDIO_OUTPUT_MODE)) {
        editor.putInt(KEY_AUDIO_OUTPUT_MODE, AUDIO_OUTPUT_STEREO)
    }
    
    if (!prefs.contains(KEY_TV_PLAYER_MODE)) {
        editor.putInt(KEY_TV_PLAYER_MODE, TV_PLAYER_VLC)
    }

    // Catch-up starts enabled and DVR disabled on a fresh install.
    if (!prefs.contains(KEY_CATCHUP_ENABLED)) {
        editor.putBoolean(KEY_CATCHUP_ENABLED, true)
    }
    
    if (!prefs.contains(KEY_DVR_ENABLED)) {
        editor.putBoolean(KEY_DVR_ENABLED, false)
    }
    
    if (!prefs.contains(KEY_HIDDEN_APPS)) {
        editor.putStringSet(KEY_HIDDEN_APPS, DEFAULT_HIDDEN_APPS)
    }
    
    if (!prefs.contains(KEY_VOICE_CONTROL_DISABLED)) {
        editor.putBoolean(KEY_VOICE_CONTROL_DISABLED, DEFAULT_VOICE_CONTROL_DISABLED)
    }

    // apply updates the in-memory preferences at once and writes to disk in the background; if no
    // key was missing, the editor holds no changes.
    editor.apply()
}
