package com.syvonix.mop.plugins.maps.map.model

/**
 * A position in degrees, as the plug-in passes it between the map SDKs and the applet.
 */
class LatLng(val latitude: Double, val longitude: Double)
