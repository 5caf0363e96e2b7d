import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleThenFireOpensMainMenu() {
        Phone.start();
        assertEquals("splash first", 0, Phone.menu().state);
        // The first run writes the settings and the high score table.
        List<String> stores = Arrays.asList(RecordStore.listRecordStores());
        assertTrue(stores.contains("SETTINGS"));
        assertTrue(stores.contains("SCORE"));

        long splashStart = System.currentTimeMillis();
        Phone.waitForMenuState(1, 5000);
        assertTrue("splash stays about 3 s", System.currentTimeMillis() - splashStart > 2000);

        Phone.fire();
        // Fire leaves the title long before its 10 s timeout.
        Phone.waitForMenuState(2, 1000);
        assertEquals(0, Phone.menu().cursor);
    }
}
