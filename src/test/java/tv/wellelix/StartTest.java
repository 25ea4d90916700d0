/*
 * Checks both start-up paths. With no stored playlist, the onboarding panel is visible, focusState
 * is 7 and its input holds focus. With a playlist address stored in prefs, after 3000 ms the wall
 * lists City News and a CardView holds focus.
 */
package tv.wellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** Job 1: start. */
public class StartTest extends Host {
    @Test
    public void withoutPlaylistOnboardingTakesFocus() throws Exception {
        start();
        assertEquals(7, activity.focusState);
        assertEquals(View.VISIBLE, activity.onboardingPanel.root.getVisibility());
        assertEquals(activity.onboardingPanel.input, activity.getCurrentFocus());
    }

    @Test
    public void storedPlaylistFillsWall() throws Exception {
        prefs().edit()
                .putString("playlist", base() + "/playlist.m3u").commit();
        start();
        run(3000);
        assertTrue(screen(), screen().contains("City News"));
        assertTrue(screen(), activity.getCurrentFocus() instanceof CardView);
    }
}
