package com.garnovel.common.debug;

/**
 * Debugging aids of a service; the shared configuration declares it as a bean.
 */
public class DebugTools {
}
