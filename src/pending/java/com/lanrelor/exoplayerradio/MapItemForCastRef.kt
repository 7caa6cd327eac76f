/*
 * Wraps a RadioPlayerService as a MediaItem function; each invocation returns the result of
 * mapItemForCast.
 */
package com.lanrelor.exoplayerradio

import androidx.media3.common.MediaItem

/** Function reference to [RadioPlayerService.mapItemForCast]. */
internal class MapItemForCastRef(private val service: RadioPlayerService) : (MediaItem) -> MediaItem {
    override fun invoke(item: MediaItem): MediaItem = service.mapItemForCast(item)
}
