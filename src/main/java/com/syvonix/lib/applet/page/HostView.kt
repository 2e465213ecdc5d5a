package com.syvonix.lib.applet.page

/** A page of an applet, as its host's page stack holds it. */
interface HostView
