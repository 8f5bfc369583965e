package com.miberen.mapapp

/**
 * A part of a base layer ([MapAppSpecifics.getSubLayers]).
 */
class SubLayer
