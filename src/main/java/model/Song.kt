/*
 * equals and hashCode use only path, so id, title and both flags never affect equality. A null
 * path hashes to 0 and is equal to another null path.
 */
package model

/**
 * A song found on the device or saved for the alarm. isSelected is the saved flag: a saved song
 * shows checked and is saved again. Songs are equal when they point at the same file.
 */
class Song(
    var id: Int = 0,
    var title: String? = null,
    var path: String? = null,
    var duration: Long = 0,
    var isSelected: Boolean = false,
    var isPlaying: Boolean = false
) {
    override fun equals(other: Any?) = other is Song && other.path == path

    override fun hashCode() = path.hashCode()
}
