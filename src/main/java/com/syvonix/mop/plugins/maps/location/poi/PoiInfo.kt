package com.syvonix.mop.plugins.maps.location.poi

import com.syvonix.mop.plugins.maps.location.Poi2

/** A place of the chooser's list. */
typealias PoiInfo = Poi2.PoiInfo
