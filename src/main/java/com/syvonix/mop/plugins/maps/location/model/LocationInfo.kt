package com.syvonix.mop.plugins.maps.location.model

import com.syvonix.mop.plugins.maps.location.Poi2

/** The place the location screen is started with and answers with, under "location_info". */
typealias LocationInfo = Poi2.PoiInfo
