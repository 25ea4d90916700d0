/*
 * Immutable holder for a named group of channels with an accent colour and a hidden flag; the list
 * is stored as passed in.
 */
package tv.wellelix;

import java.util.List;

public final class ChannelGroup {
    public final String name;
    public final List channels;
    public final int accentColor;
    public final boolean hidden;

    public ChannelGroup(String name, List channels, int accentColor, boolean hidden) {
        this.name = name;
        this.channels = channels;
        this.accentColor = accentColor;
        this.hidden = hidden;
    }
}
