package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import launcher.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharacterCreateAppTest {
    private Phone phone;

    /** Presses the key once the window in front ends as given, then waits for it to end as expected. */
    private void press(String key, String before, String after) throws Exception {
        assertTrue(Phone.gameState(), phone.waitUntil(60000, () -> Phone.gameState().endsWith(before)));
        phone.waitFor(500); // a window slides in before it takes keys
        phone.key(key);
        assertTrue(Phone.gameState(), phone.waitUntil(60000, () -> Phone.gameState().endsWith(after)));
    }

    private boolean typing() {
        return phone.activity.getWindow().getDecorView().findFocus() instanceof EditText;
    }

    /** The lobby's empty list, a character made and saved, its server chosen: the field runs on the exchange. */
    @Test
    public void aNewCharacterEntersTheField() throws Exception {
        phone = new Phone(Phone.launcherIntent());
        phone.tap("縦画面", 60000);
        phone.tap(Phone.GOOGLE_ACCOUNT, 60000);
        press("ENTER", "BimoButtonMenu#0>ScrollableList", "TitleMenu>BimoButtonMenu#0");
        press("ENTER", "TitleMenu>BimoButtonMenu#0", "CharacterMenu>TextLabel");
        press("ENTER", "CharacterMenu>TextLabel", "CharacterMenu>DialogBox>SpriteWidget");
        press("ENTER", "CharacterMenu>DialogBox>SpriteWidget", "CharacterMenu>SelectList#0>SpriteWidget");
        phone.key("ENTER");
        assertTrue(phone.waitUntil(5000, this::typing));
        for (String key : new String[] {"DEL", "DEL", "DEL"}) {
            phone.key(key);
        }
        phone.type("ユウ");
        phone.key("ENTER");
        assertTrue(phone.waitUntil(5000, () -> !typing()));
        press("DPAD_DOWN", "SelectList#0>SpriteWidget", "SelectList#1>SpriteWidget");
        press("DPAD_DOWN", "SelectList#1>SpriteWidget", "SelectList#2>SpriteWidget");
        phone.key("DPAD_RIGHT");
        press("DPAD_DOWN", "SelectList#2>SpriteWidget", "SelectList#3>SpriteWidget");
        phone.key("DPAD_RIGHT");
        press("S", "SelectList#3>SpriteWidget", "SelectList#3>DialogBox>SpriteWidget");
        phone.key("DPAD_LEFT");
        press("ENTER", "SelectList#3>DialogBox>SpriteWidget", "CharacterMenu>DialogBox");
        assertEquals("ユウ", PlayerActor.instance.displayName);
        press("ENTER", "CharacterMenu>DialogBox", "CharacterMenu>TextLabel");
        press("ENTER", "CharacterMenu>TextLabel", "CharacterMenu>SelectList#0>SpriteWidget");
        phone.key("ENTER");

        assertTrue(phone.waitUntil(60000, () -> Phone.gameState().startsWith("scene=FieldScene")));
        // one exchange in flight at a time: a fourth one made means three were answered
        assertTrue(phone.waitUntil(30000, () -> PlayerInfoPacket.instance.sequence >= 4));
        assertTrue(Phone.gameState(), Phone.gameState().startsWith("scene=FieldScene"));
        assertEquals(1, PlayerActor.instance.hairStyle);
        assertEquals(2, PlayerActor.instance.bodyStyle);
    }
}
