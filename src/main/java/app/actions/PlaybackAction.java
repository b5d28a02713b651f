package app.actions;

/**
 * What the servers dialog's buttons ask for a chosen quality.
 */
public enum PlaybackAction {
    ACTION_WATCHING,
    ACTION_WATCHING_ON_MX_PLAYER,
    ACTION_DOWNLOAD,
    ACTION_DOWNLOAD_WITH_ADM,
    ACTION_OTHERS
}
