package app.listeners;

import app.actions.PlaybackAction;
import app.links.LinkInfo;

/**
 * A button of the servers dialog was pressed for one quality link.
 */
public interface ServerPickListener {
    /**
     * One link per call. The action says which button was pressed.
     */
    void onPlaybackAction(PlaybackAction action, LinkInfo link);
}
