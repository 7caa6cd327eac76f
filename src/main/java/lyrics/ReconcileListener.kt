package lyrics

/** Progress and end of a missing-lyrics pass of [LibraryReconciler]; called on its worker thread. */
interface ReconcileListener {
    fun onProgress(token: Long, done: Int, total: Int, found: Int)

    fun onDone(r: ReconcileResult)
}
