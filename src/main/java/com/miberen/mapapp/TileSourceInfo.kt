package com.miberen.mapapp

/**
 * A tile source a flavour offers besides its layer classes ([MapAppSpecifics.createProviders]).
 */
class TileSourceInfo
