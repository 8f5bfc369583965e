/*
 * Returns a view of the first maxItems elements, clamped to size.
 */
package R

import kotlin.math.min

fun <T> List<T>.take(maxItems: Int): List<T> {
    return subList(0, min(size, maxItems))
}
