package com.syvonix.lib.applet.repository.checker

import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * Whether an applet's project type fits the host that is to open it.
 */
object ProjectTypeChecker {
    /** A mini-program project. */
    const val APPLET = 0

    /** A component project, made to be embedded in a caller's view. */
    const val COMPONENT = 1

    /**
     * A screen opens mini-programs only; a component host opens components, and mini-programs only
     * when the start allows it.
     */
    @JvmStatic
    fun isIncorrect(isComponent: Boolean, componentAllowLoadApplet: Boolean?, applet: FinApplet): Boolean =
        if (isComponent) {
            // For example, a component host given an APPLET project is incorrect unless
            // componentAllowLoadApplet is true; a null value counts as not allowed.
            applet.projectType != COMPONENT && !(applet.projectType == APPLET && componentAllowLoadApplet == true)
        } else {
            // Any type other than APPLET, COMPONENT included, is incorrect on a screen.
            applet.projectType != APPLET
        }
}
