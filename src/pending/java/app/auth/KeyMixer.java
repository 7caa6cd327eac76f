/*
 * Builds a 32-byte array by XOR-ing data and mask byte arrays from three shard classes. The pairs
 * are written in a fixed rotated order, one after another.
 */
package app.auth;

import firstshard.KeyShard;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;

public final class KeyMixer
{
    public static final KeyMixer INSTANCE = new KeyMixer();
    private KeyMixer() {}

    // Rebuilds the 32-byte key by XOR-ing each shard's data with another shard's mask.
    public final byte[] mixKeys()
    {
        byte[] derived = new byte[32];
        int outputIndex = 0;

        for (Pair<byte[], byte[]> pair : CollectionsKt.listOf(
            TuplesKt.to(KeyShard.data, secondshard.KeyShard.mask),
            TuplesKt.to(secondshard.KeyShard.data, thirdshard.KeyShard.mask),
            TuplesKt.to(thirdshard.KeyShard.data, KeyShard.mask)
        )) {
            byte[] first = pair.getFirst();
            byte[] second = pair.getSecond();

            // Writes run on across pairs through outputIndex. The data lengths together must not
            // exceed 32, or the write throws ArrayIndexOutOfBoundsException. Each mask must also
            // be at least as long as its paired data.
            for (int index = 0; index < first.length; index++) {
                derived[outputIndex] = (byte) (first[index] ^ second[index]);
                outputIndex++;
            }
        }

        return derived;
    }
}
