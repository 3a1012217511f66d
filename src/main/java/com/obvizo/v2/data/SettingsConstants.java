package com.obvizo.v2.data;

public class SettingsConstants {
    /** The section types that the settings file names. */
    public enum ModuleType {
        MUSIC,
        LIVE
    }
}
