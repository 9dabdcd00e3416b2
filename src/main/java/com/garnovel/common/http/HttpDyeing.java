/*
 * Copies trace tags onto outgoing HTTP request headers. getDyeing prefers the current trace's
 * dyeing value and falls back to the environment's value. addHeaders fills x-dyeing,
 * x-stress-dyeing, x-atp-id and x-mock-source from the current trace. It leaves alone any header
 * the caller has already set and skips values that are null or empty.
 */
package com.garnovel.common.http;

import com.garnovel.common.envconfig.EnvDyeing;

import java.util.Map;

import krpc.trace.Trace;

public class HttpDyeing {
    public HttpDyeing() {
    }

    public static String getDyeing() {
        String dyeing = Trace.currentDyeing();
        // An empty trace value counts as absent, so the environment default applies.
        if (dyeing != null && !dyeing.isEmpty()) {
            return dyeing;
        }
        return EnvDyeing.getDyeing();
    }

    public static void addHeaders(Map<String,String> headers) {
        String dyeing = headers.get("x-dyeing");
        // Only a null header triggers the lookup, so a header the caller set, even to an empty
        // string, takes precedence over the trace value.
        if (dyeing == null) {
            dyeing = HttpDyeing.getDyeing();
            if(dyeing != null && !dyeing.isEmpty()) {
                headers.put("x-dyeing", dyeing);
            }
        }

        String stressDyeing = headers.get("x-stress-dyeing");
        if (stressDyeing == null) {
            stressDyeing = Trace.currentStressDyeing();
            if(stressDyeing != null && !stressDyeing.isEmpty()) {
                headers.put("x-stress-dyeing", stressDyeing);
            }
        }

        String atpId = headers.get("x-atp-id");
        if (atpId == null) {
            atpId = Trace.currentAtpId();
            if(atpId != null && !atpId.isEmpty()) {
                headers.put("x-atp-id", atpId);
            }
        }

        String mockSource = headers.get("x-mock-source");
        if (mockSource == null) {
            mockSource = Trace.currentMockSource();
            if(mockSource != null && !mockSource.isEmpty()) {
                headers.put("x-mock-source", mockSource);
            }
        }
    }
}
