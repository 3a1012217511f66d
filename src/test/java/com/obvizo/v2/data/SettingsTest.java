/*
 * Under Robolectric, so assets and the application context exist, checks that the string id
 * "null", an unknown id and a null id give no type and false flags.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void unknownSection() {
        assertNull(Settings.getGbsettingsSectionsType("null"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("nope"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped(null));
    }
}
