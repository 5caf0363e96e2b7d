import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {
    @BeforeClass
    public static void startHost() {
        Phone.start();
    }

    static Vector lines(String... lines) {
        return new Vector(Arrays.asList(lines));
    }

    @Test
    public void wrapTextCutsLongWordsKeepsSpacesAtLineEndsAndBreaksAtCrLf() {
        Font font = Menu.font;
        // A word wider than the line is cut before the character that overflows.
        assertEquals(lines("abcd", "efgh", "ij"), Menu.wrapText("abcdefghij", font.stringWidth("abcd"), font));
        // A line breaks after its last space, which stays at its end.
        assertEquals(lines("aaa bbb ", "ccc"), Menu.wrapText("aaa bbb ccc", font.stringWidth("aaa bbb "), font));
        // A space that itself overflows is dropped.
        assertEquals(lines("aaa bbb", "ccc"), Menu.wrapText("aaa bbb ccc", font.stringWidth("aaa bbb"), font));
        assertEquals(lines("one", "two", "", "three"), Menu.wrapText("one\ntwo\r\nthree", 200, font));
        assertEquals(lines(), Menu.wrapText("", 200, font));
    }

    @Test
    public void navigateCursorSkipsDisabledRowsAndWrapsAround() {
        Menu menu = new Menu(Phone.midlet.game);
        boolean[] enabled = { true, false, true, false, false, true };
        int[] downs = { 2, 5, 0 };
        for (int i = 0; i < downs.length; i++) {
            menu.downPressed = true;
            assertEquals(-1, menu.navigateCursor(enabled, 5, true));
            assertEquals(downs[i], menu.cursor);
        }
        menu.upPressed = true;
        menu.navigateCursor(enabled, 5, true);
        assertEquals(5, menu.cursor);
        // The name entry row reads left and right instead of up and down.
        menu.upPressed = true;
        menu.leftPressed = true;
        menu.navigateCursor(enabled, 5, false);
        assertEquals(2, menu.cursor);
        menu.firePressed = true;
        assertEquals(2, menu.navigateCursor(enabled, 5, true));
        assertEquals(-1, menu.navigateCursor(enabled, 5, true));
    }
}
