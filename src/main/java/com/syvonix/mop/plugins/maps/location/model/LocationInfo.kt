package com.syvonix.mop.plugins.maps.location.model

import com.syvonix.mop.plugins.maps.location.Places

/** The place the location screen is started with and answers with, under "location_info". */
typealias LocationInfo = Places.PoiInfo
