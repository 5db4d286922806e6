package app.util

fun <T> Collection<T>.toArray(array: Array<Any?>): Array<Any?> {
    val size = size
    if (size == 0) {
        // An empty collection only sets the first slot to null, marking where the elements end.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iterator: Iterator<T> = iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    // A new array keeps the element type of the given one
    var copy: Array<Any?> = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var index = 0
    while (true) {
        copy[index++] = iterator.next()
        if (index >= copy.size) {
            if (!iterator.hasNext()) return copy
            // The collection grew while copying: enlarge by half
            var newSize: Int = index * 3 + 1 ushr 1
            // Overflow caps the size near Int.MAX_VALUE.
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2)
                    throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            copy = copy.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // Fewer elements than reported: null ends them in the caller's array; a new array is
            // trimmed.
            if (copy === array) {
                array[index] = null
                return array
            } else {
                return copy.copyOf(index)
            }
        }
    }
}
