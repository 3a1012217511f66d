/*
 * Answers per-section questions from the sections object of settings.json in the app's assets,
 * parsed lazily on first use and cached for the process. Each lookup takes a section id and treats
 * a null id or an absent section as having no type and both flags false.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's per-section settings, read once from assets/settings.json.
 */
public class Settings {
    private static final String SETTINGS_FILE = "settings.json";

    private static JSONObject sSections;

    /**
     * Synchronized so concurrent first calls parse once; read or parse failures are thrown
     * unchecked and, as sSections stays null, retried on the next call.
     */
    private static synchronized JSONObject getSections() {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open(SETTINGS_FILE)) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                sSections = new JSONObject(json).getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
            }
        }
        return sSections;
    }

    private static JSONObject getSection(String sectionId) {
        return sectionId == null ? null : getSections().optJSONObject(sectionId);
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        if (section == null || !section.has("type")) {
            return null;
        }
        // valueOf throws IllegalArgumentException for a type string that is not exactly MUSIC or
        // LIVE, case included.
        return SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("liveNoBufferWhenStopped");
    }
}
