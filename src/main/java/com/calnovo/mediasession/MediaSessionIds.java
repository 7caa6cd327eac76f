/*
 * Holds public, non-final static drawable resource ids for the previous, pause, play and next
 * controls, each in a normal and an active form, so any code can reassign them at runtime.
 */
package com.calnovo.mediasession;

public abstract class MediaSessionIds {
    public static int prevIcon = R.drawable.noti_prev;
    public static int pauseIcon = R.drawable.noti_pause;
    public static int playIcon = R.drawable.noti_play;
    public static int nextIcon = R.drawable.noti_next;
    public static int prevActiveIcon = R.drawable.noti_prev_active;
    public static int pauseActiveIcon = R.drawable.noti_pause_active;
    public static int playActiveIcon = R.drawable.noti_play_active;
    public static int nextActiveIcon = R.drawable.noti_next_active;
}
