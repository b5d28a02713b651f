/*
 * Names the three stream formats a video can be labelled with: container, M3U8 and DASH.
 */
package playerkit;

public enum VideoStreamType {
    CONTAINER, M3U8, DASH
}
