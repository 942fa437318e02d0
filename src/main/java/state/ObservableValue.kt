/*
 * setValue only appends to the tail of the wrapped deque, so the newest value is always last.
 */
package state

/**
 * Where SongListAdapter2 saves the shown list before it opens a folder: each value is pushed onto
 * the stack that the folder view pops when it goes back up.
 */
class ObservableValue<T>(private val stack: ArrayDeque<T>) {
    fun setValue(value: T) = stack.addLast(value)
}
