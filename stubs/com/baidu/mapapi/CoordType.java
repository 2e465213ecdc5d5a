// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served to this build: only the
// coordinate types that MapSDKInitializer names. See the README's Stand-ins section.
package com.baidu.mapapi;

/** The coordinate types of Baidu's SDK: GCJ-02, and Baidu's own BD-09 (degrees). */
public enum CoordType {
    GCJ02,
    BD09LL
}
