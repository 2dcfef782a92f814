/*
 * Drives a freshly started phone through first launch, confirming the language and sound prompts
 * with FIRE, then through splash and title to the main menu, where it checks the selected label
 * and that assets are still loaded.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartIT {
    private Phone phone;

    /**
     * Runs after each test, so the phone is stopped even when a wait or assertion fails.
     */
    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void firstStartLoadsThenAsksLanguageAndSoundThenShowsSplashTitleAndMenu() throws Exception {
        phone = Phone.fresh();
        phone.waitFor("the loading bar to fill", () -> phone.is("GameCanvas", "assetsLoaded"));
        // Each FIRE press waits until its prompt's scene shows, so no press arrives before that
        // prompt.
        phone.waitFor("the language choice", () -> phone.scene() == 4);
        phone.press(Phone.FIRE);
        phone.waitFor("the sound question", () -> phone.scene() == 3);
        phone.press(Phone.FIRE);
        phone.waitFor("the splash", () -> phone.state() == 1);
        phone.waitFor("the title", () -> phone.state() == 3);
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.state() == 4 && phone.scene() == 0);
        assertEquals(31, phone.selectedLabel());
        assertTrue(phone.is("GameCanvas", "assetsLoaded"));
    }
}
