/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.reporting;

/** The fields a queue provider fills in for a play report; nothing here sends them. */
public class PlaybackEvent {
    public String name;
    public String subtitle;
    public String artworkUrl;
    public String containerIdString;
    public long duration;
    public long itemId;
    public long containerId;
    public long subscriptionStoreId;
    public int containerType;
    public int mediaType;
    public int audioKind;

    public void setName(String name) { this.name = name; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public void setArtworkUrl(String artworkUrl) { this.artworkUrl = artworkUrl; }
    public void setContainerIdString(String containerIdString) { this.containerIdString = containerIdString; }
    public void setDuration(long duration) { this.duration = duration; }
    public void setItemId(long itemId) { this.itemId = itemId; }
    public void setContainerId(long containerId) { this.containerId = containerId; }
    public void setSubscriptionStoreId(long subscriptionStoreId) { this.subscriptionStoreId = subscriptionStoreId; }
    public void setContainerType(int containerType) { this.containerType = containerType; }
    public void setMediaType(int mediaType) { this.mediaType = mediaType; }
    public void setAudioKind(int audioKind) { this.audioKind = audioKind; }
}
