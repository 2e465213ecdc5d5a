package com.syvonix.mop.plugins.maps.map.model

/** The Tencent map SDK's position, beside the plug-in's own LatLng. */
typealias TencentLatLng = com.tencent.tencentmap.mapsdk.maps.model.LatLng
