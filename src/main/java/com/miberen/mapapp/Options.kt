package com.miberen.mapapp

/**
 * Flavour options ([MapAppSpecifics.getOptions]).
 */
class Options
