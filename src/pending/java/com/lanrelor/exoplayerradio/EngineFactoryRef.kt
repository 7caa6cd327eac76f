/*
 * Adapts a RadioPlayerService into a function that returns the Player that service.engineFor gives
 * for an ItemResolver.Engine.
 */
package com.lanrelor.exoplayerradio

import androidx.media3.common.Player
import com.lanrelor.exoplayerradio.queue.ItemResolver

/** Function reference to [RadioPlayerService.engineFor]. */
internal class EngineFactoryRef(
    private val service: RadioPlayerService,
) : (ItemResolver.Engine) -> Player {
    override fun invoke(engine: ItemResolver.Engine): Player = service.engineFor(engine)
}
