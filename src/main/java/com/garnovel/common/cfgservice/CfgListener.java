/*
 * Declares an empty interface; implementers need provide no methods.
 */
package com.garnovel.common.cfgservice;

public interface CfgListener {

}
