/*
 * Supplies wall-clock milliseconds as a () -> Long clock, the default for ServerWriter.
 */
package app.sync

internal object TimeSource : () -> Long {
    override fun invoke(): Long {
        return  System.currentTimeMillis()
    }
}
