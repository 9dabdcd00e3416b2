/*
 * Parameter object passed to resources and selectors; it declares no fields.
 */
package com.garnovel.common.ggf5.resource;

public class Param {
}
