package com.syvonix.mop.plugins.maps.map.model

/**
 * The applet's model of one map marker, as a cluster item carries it.
 */
class Marker
