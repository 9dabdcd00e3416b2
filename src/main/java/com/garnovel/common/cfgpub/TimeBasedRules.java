/*
 * Builds time-sliced lookup tables holding one rule per key, and answers a query with the rule for
 * the first matching key pattern in the slice in effect at the query time. The constructor
 * collects slice start times from the rules' begin and end times, plus the end of a window three
 * days ahead. Each start maps to a ConfigMap in timedConfig. Unlike the area-based variant, rules
 * are neither sorted nor filtered by location.
 */
package com.garnovel.common.cfgpub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.util.StringUtils;

public class TimeBasedRules<T extends TimeBasedRule> {
	
	public TimeBasedRules(String[] keyNames, List<T> ruleList) {
		this.keyNames = keyNames;
		buildRules(ruleList);
	}
	
	private void buildRules(List<T> ruleList) {
		TreeSet<Long> timestamps = new TreeSet<>();
		long now = System.currentTimeMillis()/1000;
		long yesterday = now - 24 * 3600;
		long last = now + 3 * 24 * 3600;
		timestamps.add(last);
		
		for (T t: ruleList) {
			long begin = RuleUtil.parseTimestamp(t.getBeginTime());
			long end = RuleUtil.parseTimestamp(t.getEndTime());
			if (end < yesterday || begin > last) {
				continue;
			}
			// Begin is not clamped to yesterday, and an end beyond the window adds no boundary;
			// the window end is always present as a start.
			timestamps.add(begin);
			if (end > last) {
				continue;
			}
			timestamps.add(end);
		}
		for (long timestamp: timestamps) {
			buildRules(timestamp, ruleList);
		}
	}
	
	private List<T> findMatchedRules(long timestamp, List<T> ruleList) {
		List<T> retList = new ArrayList<>();
		for (T t: ruleList) {
			long begin = RuleUtil.parseTimestamp(t.getBeginTime());
			long end = RuleUtil.parseTimestamp(t.getEndTime());
			if (timestamp >= begin && timestamp < end) {
				retList.add(t);
			}
		}
		return retList;
	}
	
	private void buildRules(long timestamp, List<T> ruleList) {
		ConfigMap tc = new ConfigMap();
		ruleList = findMatchedRules(timestamp, ruleList);
		for (T t: ruleList) {
			String key = RuleUtil.buildKey(keyNames, t);
			// Only one rule per key: a later rule in the list with the same key replaces the
			// earlier one in this slice.
			tc.rules.put(key, t);
		}
		
		timedConfig.put(timestamp, tc);
	}
	
	public T findRule(Condition cond, T defaultValue) {
		T t = findRule(cond);
		if (t == null) {
			return defaultValue;
		}
		return t;
	}
	
	public T findRule(Condition cond) {
		ConfigMap lastConfig = null;
		String currentTime = cond.getValue("now");
		long now;
		if (StringUtils.isEmpty(currentTime)) {
			now = System.currentTimeMillis()/1000;
		} else {
			now = RuleUtil.parseTimestamp(currentTime);
		}
		
		for (Map.Entry<Long, ConfigMap> entry: timedConfig.entrySet()) {
			long timestamp = entry.getKey();
			ConfigMap tc = entry.getValue();
			// Keeps the last slice starting at or before now; an empty map or an earlier query
			// time yields null.
			if (now < timestamp) {
				break;
			} else {
				lastConfig = tc;
			}
		}
		if (lastConfig == null) {
			return null;
		}
		
		Map<String, T> rules = lastConfig.rules;
		List<String> keys = 
				RuleUtil.buildPatterns(keyNames, cond);
		// Patterns are tried in RuleUtil.buildPatterns order and the first key with a rule wins.
		for (String key: keys) {
			T r = rules.get(key);
			if (r != null) {
				return r;
			}
		}
		
		return null;
	}
	
	class ConfigMap {
		Map<String, T> rules = new HashMap<>();
	}
	
	private String[] keyNames;
	private TreeMap<Long, ConfigMap> timedConfig = new TreeMap<>();
	
}
