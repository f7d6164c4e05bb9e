package status

/** Set when the editor's background could not be loaded. */
object LoadStatus {
    @JvmStatic
    var isFailed: Boolean = false
}
