/*
 * Declares what callers can do with one attached process: choose a memory backend, check for root,
 * list processes, attach and detach, search for an exact or unknown value and narrow the results
 * by a new value or a change filter, page through, drop or clear results, and read, write or
 * freeze values at addresses given as strings. Most operations answer with a JSON object.
 */
package com.zennetec.app;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Memory scanner and editor of one attached process. */
public interface Engine {
    JSONObject configureMemory(String backendId) throws Exception;
    boolean checkRoot();
    JSONArray listProcesses() throws Exception;
    JSONObject attach(long pid) throws Exception;
    JSONObject detach() throws Exception;
    JSONObject status();
    JSONObject searchExact(String value, String type, boolean aligned) throws Exception;
    JSONObject searchUnknown(String type, boolean aligned) throws Exception;
    JSONObject refineExact(String value, String type) throws Exception;
    JSONObject filterChange(String filterName) throws Exception;
    JSONObject removeResults(List<String> addresses) throws Exception;
    JSONObject clearResults();
    JSONObject listResults(int offset, int limit) throws Exception;
    JSONObject readValue(String address, String type) throws Exception;
    JSONObject writeValue(String address, String value, String type) throws Exception;
    JSONObject editAll(String value) throws Exception;
    JSONObject freeze(List<String> addresses, String value, String type) throws Exception;
    JSONObject unfreeze(List<String> addresses);
    JSONArray listFrozen();
    String lastType();
}
