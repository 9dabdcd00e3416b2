/*
 * Hook notified with the resource whose circuit breaker has just opened.
 */
package com.garnovel.common.ggf5;

import com.garnovel.common.ggf5.resource.ResourceWrapper;

public interface BreakerCallback {
    void onBreakerOpen(ResourceWrapper resourceWrapper);
}
