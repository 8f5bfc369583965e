package com.miberen.mapapp

import projection.DefaultSampler
import projection.Projection

/**
 * The map projections the app knows, by SRID; the default store holds Web Mercator.
 */
class ProjectionRegistry private constructor(projections: List<Projection>) {

    private val bySrid = projections.associateBy { it.getSrid() }

    fun supports(srid: Int): Boolean = bySrid.containsKey(srid) || isWebMercatorCode(srid)

    fun getProjection(srid: Int): Projection? = bySrid[srid] ?: if (isWebMercatorCode(srid)) bySrid[3857] else null

    companion object {
        fun createDefault() = ProjectionRegistry(listOf(DefaultSampler()))

        /** 3857 and its older names 900913 and 3785. */
        fun isWebMercatorCode(srid: Int): Boolean = srid == 3857 || srid == 900913 || srid == 3785
    }
}
