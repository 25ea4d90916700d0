package tv.wellelix;

/**
 * Maps a MainActivity focus state (1 wall, 2 fullscreen, 3 channel list, 4 EPG panel, 5 timeline,
 * 6 settings, 7 onboarding) to its zero-based index, as the focus-state switches expect.
 */
public final class FocusStates {
    public static int index(int state) {
        return state - 1;
    }
}
