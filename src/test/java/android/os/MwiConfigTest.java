/*
 * Checks that MwiConfig keeps its multi-window settings in system properties. The mode setters and
 * queries must agree, and values written straight to the properties must come back through the
 * typed getters. The second test reads every getter with nothing set to pin the defaults, then
 * shows that an unknown mode string counts as no mode.
 */
package android.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MwiConfigTest {
    // Job 11
    @Test
    public void multiWindowSettingsAreKeptInSystemProperties() {
        MwiConfig.setMwiModeDock();
        assertTrue(MwiConfig.isMwiModeDock());
        // Dock counts as being in multi-window mode. Setting float clears dock, since one property
        // holds the mode.
        assertTrue(MwiConfig.isInMwiMode());
        MwiConfig.setMwiModeFloat();
        assertTrue(MwiConfig.isMwiModeFloat());
        assertFalse(MwiConfig.isMwiModeDock());
        MwiConfig.setMwiModeNone();
        assertFalse(MwiConfig.isInMwiMode());

        SystemProperties.set(MwiConfig.MWI_DOCK_WIN_COUNT, "3");
        SystemProperties.set(MwiConfig.MWI_DOCK_MAIN_SCALE, "75");
        SystemProperties.set(MwiConfig.MWI_RKEY_CLICK, MwiConfig.RKEY_MGR);
        SystemProperties.set(MwiConfig.MWI_RKEY_LPRESS, MwiConfig.RKEY_DOCK);
        SystemProperties.set(MwiConfig.LAST_TASK_SUPPORT, "true");
        SystemProperties.set(MwiConfig.LAST_SOURCE_SUPPORT, "true");
        SystemProperties.set(MwiConfig.CONFIG_CHANGE_SUPPORT, "true");
        MwiConfig.setLastTaskHome(true);
        MwiConfig.setMwiPackageList("com.example.a,com.example.b");
        assertEquals(3, MwiConfig.getMwiDockWinCount());
        // The main scale is stored as a percentage: "75" reads back as 0.75f.
        assertEquals(0.75f, MwiConfig.getMwiDockMainScale(), 1e-6f);
        assertEquals(MwiConfig.RKEY_MGR, MwiConfig.getMwiRKeyClickBinding());
        assertEquals(MwiConfig.RKEY_DOCK, MwiConfig.getMwiRKeyLongPressBinding());
        assertTrue(MwiConfig.isLastTaskSupported());
        assertTrue(MwiConfig.isLastSourceSupported());
        assertTrue(MwiConfig.isConfigChangeSupported());
        assertTrue(MwiConfig.isLastTaskHome());
        assertEquals("com.example.a,com.example.b", MwiConfig.getMwiPackageList());
    }

    @Test
    public void unsetPropertiesGiveTheDefaultsAndAnUnknownModeIsNeither() {
        // Unset, the window count is 2 and the main scale 0.6f.
        assertEquals(2, MwiConfig.getMwiDockWinCount());
        assertEquals(0.6f, MwiConfig.getMwiDockMainScale(), 1e-6f);
        assertEquals(MwiConfig.RKEY_NONE, MwiConfig.getMwiRKeyClickBinding());
        assertEquals(MwiConfig.RKEY_NONE, MwiConfig.getMwiRKeyLongPressBinding());
        assertFalse(MwiConfig.isLastTaskSupported());
        assertFalse(MwiConfig.isLastSourceSupported());
        assertFalse(MwiConfig.isConfigChangeSupported());
        assertFalse(MwiConfig.isLastTaskHome());

        // A mode value the getters do not recognise is neither float nor dock.
        SystemProperties.set(MwiConfig.MWI_MODE, "split");
        assertFalse(MwiConfig.isMwiModeFloat());
        assertFalse(MwiConfig.isMwiModeDock());
        assertFalse(MwiConfig.isInMwiMode());
    }
}
