/*
 * Adapts a RadioPlayerService into a MediaItem mapping function that calls mapItemForCast on each
 * item.
 */
package com.lanrelor.exoplayerradio

import androidx.media3.common.MediaItem

/** Function reference to [RadioPlayerService.mapItemForCast]. */
internal class CastItemMapper(private val service: RadioPlayerService) : (MediaItem) -> MediaItem {
    override fun invoke(item: MediaItem): MediaItem = service.mapItemForCast(item)
}
