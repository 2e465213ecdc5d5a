package com.syvonix.lib.applet.sdk.component

/** The caller of an applet embedded as a component. */
interface ComponentCallback
