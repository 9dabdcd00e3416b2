/*
 * Builds time-sliced lookup tables of rules, keyed by the configured key fields, and answers
 * queries with the rules in effect at a given moment and place. The constructor sorts the rules by
 * priority. It then collects slice start times inside a window from one day ago to three days
 * ahead, and stores one ConfigMap per start in timedConfig. Each query goes through getRuleList.
 * It picks the last slice starting at or before the query time, then the first key pattern that
 * has rules in that slice. findRule and findRules then filter those rules by geofence.
 */
package com.garnovel.common.cfgpub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.util.StringUtils;

public class TimeAreaBasedRules<T extends TimeAreaBasedRule> {
	
	/**
	 * Rules sharing one key, kept in the priority order produced by the constructor's sort.
	 */
	class RuleList {
		List<T> list = new ArrayList<>();
	}
	
	class ConfigMap {
		Map<String, RuleList> rules = new HashMap<>();
	}
	
	private String[] keyNames;
	/**
	 * Slice start in seconds mapped to the rules in effect from then until the next start; the
	 * TreeMap keeps starts ascending, which getRuleList depends on.
	 */
	private TreeMap<Long, ConfigMap> timedConfig = new TreeMap<>();
	private GeoFences geoFences;
	
	public TimeAreaBasedRules(String[] keyNames, List<T> ruleList, GeoFences geoFences) {
		this.keyNames = keyNames;
		this.geoFences = geoFences;
		buildRules(ruleList);
	}
	
	private void buildRules(List<T> ruleList) {
		// Sorting first makes every RuleList built below inherit this order, so the first matching
		// rule found later is the highest-priority one.
		ruleList.sort((a, b) -> RuleUtil.compareRule(geoFences, a, b));
		
		// 时间边界+时间过滤
		TreeSet<Long> timestamps = new TreeSet<>();
		// Times are in seconds; with now = 1000000 the window runs from 913600 to 1259200, and
		// that end is always a slice start.
		long now = System.currentTimeMillis()/1000;
		long yesterday = now - 24 * 3600;
		long last = now + 3 * 24 * 3600;
		timestamps.add(last);
		
		for (T t: ruleList) {
			long begin = RuleUtil.parseTimestamp(t.getBeginTime());
			long end = RuleUtil.parseTimestamp(t.getEndTime());
			// Rules outside the window add no boundary; others are clamped into it, so a rule
			// starting two days ago adds yesterday rather than its own begin.
			if (end < yesterday || begin > last) {
				continue;
			}
			if (begin < yesterday) {
				timestamps.add(yesterday);
			} else {
				timestamps.add(begin);
			}
			if (end > last) {
				timestamps.add(last);
			} else {
				timestamps.add(end);
			}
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
			// Half-open interval: a rule belongs to the slice starting at its begin but not to the
			// one starting at its end.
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
			RuleList rl = tc.rules.get(key);
			if (rl == null) {
				rl = new RuleList();
			}
			// The put is needed for a newly created list and only rewrites the same entry for an
			// existing one.
			rl.list.add(t);
			tc.rules.put(key, rl);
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
		RuleList rl = getRuleList(cond);
		if (rl == null) { 
			return null;
		}
		
		for (TimeAreaBasedRule rule: rl.list) {
			String area = rule.getArea();
			// An empty area or "0" matches any location, so such a rule is returned without
			// checking coordinates.
			if (RuleUtil.isEmpty(area) || area.equals("0")) {
				return (T)rule;
			}
			GeoFence geoFence = geoFences.getMap().get(area);
			if (geoFence != null && intersects(cond, geoFence)) {
				return (T)rule;
			}
		}
		return null;
	}
	
	/**
	 * 查询排好优先级序列的所有匹配规则
	 */
	public List<T> findRules(Condition cond) {
		RuleList rl = getRuleList(cond);
		if (rl == null) { 
			return null;
		}
		
		@SuppressWarnings("unchecked")
		List<T> list = new ArrayList<>();
		for (TimeAreaBasedRule rule: rl.list) {
			String area = rule.getArea();
			if (RuleUtil.isEmpty(area) || area.equals("0")) {
				list.add((T)rule);
			}
			GeoFence geoFence = geoFences.getMap().get(area);
			if (geoFence != null && intersects(cond, geoFence)) {
				list.add((T)rule);
			}
		}
		return list;
	}
	

	/**
	 * 查询排好优先级序列的所有匹配规则，不考虑围栏，只过滤时间
	 */
	public List<T> findRulesNoArea(Condition cond) {
		RuleList rl = getRuleList(cond);
		if (rl == null) { 
			return null;
		}
		
		@SuppressWarnings("unchecked")
		List<T> list = new ArrayList<>(rl.list);

		return list;
	}
	
	RuleList getRuleList(Condition cond) {
		ConfigMap lastConfig = null;
		// The condition may carry its own query time under "now"; otherwise the current time in
		// seconds is used.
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
			// Keeps the last slice starting at or before now; a query before the first start finds
			// no slice and gets null.
			if (now < timestamp) {
				break;
			} else {
				lastConfig = tc;
			}
		}
		if (lastConfig == null) {
			return null;
		}
		
		List<String> keys = 
				RuleUtil.buildPatterns(keyNames, cond);
		RuleList rl = null;
		
	outer:
		for (String key: keys) {
			rl = lastConfig.rules.get(key);
			if (rl != null) {
				break outer;
			}
		}
		
		return rl;
	}
	
	/**
	 * Circle (type 3) and composite (type 10) fences use their own tests, others their polygons.
	 * Returns false when lat or lon is missing. Non-numeric values throw NumberFormatException.
	 */
	boolean intersects(Condition cond, GeoFence geoFence) {
		String latStr = cond.getValue("lat");
		String lonStr = cond.getValue("lon");
		if (StringUtils.isEmpty(lonStr) || StringUtils.isEmpty(latStr) || 
				null == geoFence) {
			return false;
		}
		double lat = Double.parseDouble(latStr);
		double lon = Double.parseDouble(lonStr);
		int type = geoFence.getGeoFenceType();
		return type == 3 ? geoFence.containsCircle(lat, lon)
				: type == 10 ? geoFence.containsComposite(lat, lon) : geoFence.contains(lat, lon);
	}
}
