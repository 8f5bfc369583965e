/*
 * Reports itself as never empty without reading the lazy list, so an emptiness check alone does
 * not run compute.
 */
package app.annotations

import U1.StorageManager
import f1.AnnotationDescriptor

class NonEmptyLazyAnnotations(storageManager: StorageManager, compute: () -> List<AnnotationDescriptor>) :
    LazyAnnotations(storageManager, compute) {
    override fun isEmpty(): Boolean = false
}
