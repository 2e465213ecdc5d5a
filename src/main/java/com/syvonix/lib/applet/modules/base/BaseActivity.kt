package com.syvonix.lib.applet.modules.base

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the SDK's screens.
 */
open class BaseActivity : AppCompatActivity()
