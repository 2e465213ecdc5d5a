package com.syvonix.lib.applet.ipc;

/** A process that calls into an applet host. */
interface IFinAppProcess {
    int getPid();
}
