package com.miberen.mapapp

/**
 * Collects the problems met while a layer is set up ([TiledMapLayer.init]).
 */
class ErrorReport
