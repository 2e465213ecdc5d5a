package com.syvonix.lib.applet.sync

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig

/**
 * The applet infos of one store.
 */
class FinAppInfoManager(val application: Application, val finAppConfig: FinAppConfig, val finStoreConfig: FinStoreConfig)
