package com.syvonix.lib.applet.rest.model

/** A feedback or complaint about an applet, with the id of an uploaded file when one goes with it. */
class FeedbackReq(val appId: String, val content: String, val resourceId: String?)
