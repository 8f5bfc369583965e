package collection

/**
 * A list that keeps no two elements its [checker] finds equal; adding a duplicate is ignored.
 */
class DistinctList<T>(private val checker: EqualityChecker<T>) : ArrayList<T>() {

    interface EqualityChecker<T> {
        fun areEqual(o0: T, o1: T): Boolean
    }

    override fun add(element: T): Boolean = if (any { checker.areEqual(it, element) }) false else super.add(element)

    override fun addAll(elements: Collection<T>): Boolean = elements.fold(false) { changed, e -> add(e) || changed }
}
