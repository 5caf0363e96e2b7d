/*
 * Checks that quitting from the main menu writes the options to the SETTINGS record store and that
 * a new Menu reads them back. It sets sound off and difficulty to medium through the options
 * screen, then chooses row 5 of the main menu and waits for the MIDlet's static instance to clear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitSavesTheOptionsAndTheNextStartReadsThemBack() throws Exception {
        Menu menu = Phone.mainMenu();
        CyclingMIDlet midlet = Phone.midlet;
        Phone.choose(1);
        Phone.waitForMenuState(5, 1000);
        Phone.fire();
        Phone.waitFor("sounds off", 1000, () -> Menu.soundSetting == 0);
        // One Fire on the Difficulty row takes it from 0 to medium, 1.
        Phone.choose(2);
        Phone.waitFor("medium", 1000, () -> Menu.difficulty == 1);
        Phone.choose(5);
        Phone.waitForMenuState(2, 1000);

        Phone.choose(5);
        Phone.waitFor("the MIDlet to end", 2000, () -> CyclingMIDlet.instance == null);
        // The host has taken the MIDlet back and shows its launcher.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("SETTINGS", false);
        // The settings are kept as a single record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // A new start reads the settings record.
        Menu.soundSetting = 1;
        // Values that differ from the saved ones, so the asserts prove the constructor loaded the
        // record.
        Menu.difficulty = 2;
        new Menu(midlet.game);
        assertEquals(0, Menu.soundSetting);
        assertEquals(1, Menu.difficulty);
    }
}
