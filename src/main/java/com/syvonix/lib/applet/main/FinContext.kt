package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig

/**
 * What the applet screens of this process share: the SDK config they were started with.
 */
class FinContext(val finAppConfig: FinAppConfig)
