/*
 * Hands out each index from 0 to count-1 once in random order, then -1. A firstIndex other than -1
 * is always returned first.
 */
package com.apple.android.music.playback.queue;

import java.util.BitSet;
import java.util.Random;

final class ShuffleQueueOrder implements QueueOrder {
    private final int count;
    private final int firstIndex;
    private final BitSet played;
    private final Random random;

    ShuffleQueueOrder(int first, int count) {
        this.firstIndex = first;
        this.count = count;
        this.random = new Random();
        this.played = new BitSet(count);
    }

    @Override // com.apple.android.music.playback.queue.QueueOrder
    public int nextIndex() {
        int nextIndex;
        if (this.firstIndex != -1 && !this.played.get(this.firstIndex)) {
            this.played.set(this.firstIndex);
            return this.firstIndex;
        } else if (this.played.cardinality() == this.count) {
            return -1;
        } else {
            // Draw until an index that has not been played yet comes up
            do {
                nextIndex = this.random.nextInt(this.count);
            } while (this.played.get(nextIndex));
            this.played.set(nextIndex);
            return nextIndex;
        }
    }
}
