/*
 * Exposes annotations held in a lazy value that the storage manager builds around compute; isEmpty
 * and iterator both read the list through that value.
 */
package app.annotations

import U1.StorageManager
import U1.getValue
import f1.AnnotationDescriptor
import f1.Annotations

open class LazyAnnotations(storageManager: StorageManager, compute: () -> List<AnnotationDescriptor>) :
    Annotations {
    private val annotationsLazy = storageManager.createLazyValue(compute)
    private val annotations: List<AnnotationDescriptor> by annotationsLazy

    override fun isEmpty(): Boolean = annotations.isEmpty()

    override fun iterator(): Iterator<AnnotationDescriptor> {
        return annotations.iterator()
    }
}
