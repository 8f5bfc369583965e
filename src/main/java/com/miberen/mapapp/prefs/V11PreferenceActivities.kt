package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/** The options: the other settings screens and the general settings. */
class V11OptionsActivity : BasePreferenceActivity(OptionsPreferences())

/** Units of measure and the coordinate format. */
class V11UnitsAndFormatsPreferenceActivity : BasePreferenceActivity(UnitsAndFormatsPreferences())

/** Colour and line width of the tracks (started with the extra "trackId"; the style is the same for all). */
class V11TrackStylePreferenceActivity : BasePreferenceActivity(XmlPreferences.of(R.xml.prefs_track_style))

/** Colour of the routes and the line width (started with the extra "routeId"). */
class V11RouteStylePreferenceActivity : BasePreferenceActivity(XmlPreferences.of(R.xml.prefs_route_style))

/** What the panel of a place on the map shows, and the long click on the map. */
class V11MapMarkerPreferenceActivity : BasePreferenceActivity(XmlPreferences.of(R.xml.prefs_marker))

/** What the panel of a waypoint shows. */
class V11MapWaypointsPreferenceActivity : BasePreferenceActivity(XmlPreferences.of(R.xml.prefs_waypoints))
