/*
 * Hands out consecutive indices from a start, size times, then -1; for start 3 and size 2,
 * nextIndex returns 3, 4, and then -1 on every later call.
 */
package com.apple.android.music.playback.queue;

final class SequentialQueueOrder implements QueueOrder {
    private int position;
    private int remaining;

    SequentialQueueOrder(int size) {
        this(0, size);
    }

    SequentialQueueOrder(int start, int size) {
        this.position = start;
        this.remaining = size;
    }

    @Override // com.apple.android.music.playback.queue.QueueOrder
    public int nextIndex() {
        if (this.remaining <= 0) {
            return -1;
        }
        this.remaining--;
        int nextIndex = this.position;
        this.position++;
        return nextIndex;
    }
}
