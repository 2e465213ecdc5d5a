// Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose POI search is a server that cannot be had
// here: it searches the places listed in the JSON file that the system property "baidu.search.places" names.
// See the README's Stand-ins section.
package com.baidu.mapapi.search.core;

/** A search's answer: its error, NO_ERROR when it found something. */
public class SearchResult {
    public enum ERRORNO { NO_ERROR, RESULT_NOT_FOUND, SEARCH_SERVER_INTERNAL_ERROR }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
