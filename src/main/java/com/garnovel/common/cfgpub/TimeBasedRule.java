/*
 * Rule with begin and end times marking when it applies.
 */
package com.garnovel.common.cfgpub;

public interface TimeBasedRule extends BaseRule {

	String getBeginTime();

	String getEndTime();

}
