package com.syvonix.mop.plugins.maps.location.poi

import com.syvonix.mop.plugins.maps.location.Places

/** A place of the chooser's list. */
typealias PoiInfo = Places.PoiInfo
