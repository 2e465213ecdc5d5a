package com.syvonix.lib.applet.model

/**
 * Debugging details a start request may carry to the applet.
 */
class DebugInfo
