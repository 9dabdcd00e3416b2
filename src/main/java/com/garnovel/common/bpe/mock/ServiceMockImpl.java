/*
 * Serves canned flow results to a BpeEngine during tests. At construction, each mock file from
 * MockLoader is parsed from a YAML list into MockRule objects, stored under the loader's key. On
 * each mock call, the running test method is found from the call stack and its class is mapped to
 * a key such as 'com/x/FooTest.mock'. The result returned comes from the first rule whose target,
 * test name and match expression fit the request, after any sleep that rule sets. Null means no
 * mock applies.
 */
package com.garnovel.common.bpe.mock;

import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.ServiceMock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import krpc.rpc.util.TypeSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class ServiceMockImpl implements ServiceMock {
	private static Logger log = LoggerFactory.getLogger(ServiceMockImpl.class);
	private ExprParser exprParser = new ExprParser();
	LinkedHashMap<String, String> filesFound;
	private Map<String, List<MockRule>> fileMap = new HashMap<>();
	/**
	 * Shared across threads; reused when the current stack does not lead back to a test method.
	 */
	volatile String lastTestClsName = null;

	public ServiceMockImpl() {
		filesFound = MockLoader.loadMock();
		loadYaml();
	}

	void loadYaml() {
		for (Map.Entry<String, String> entry : filesFound.entrySet()) {
			String clsName = entry.getKey();
			String content = entry.getValue();
			List<MockRule> list = loadYamlFile(content);
			fileMap.put(clsName, list);
		}
	}

	/**
	 * Entries that are not maps, lack 'for', have a non-map result or have an unparseable match
	 * are logged and skipped. Entries whose 'for' lacks the 'bpe.' prefix are skipped silently.
	 * The prefix is removed and the rest lowercased, so 'bpe.User.Get' becomes 'user.get'. An
	 * exception keeps the rules already collected.
	 */
	List<MockRule> loadYamlFile(String content) {
		List<MockRule> list = new ArrayList();
		try {
			Yaml yaml = new Yaml();
			Object result = yaml.load(content);
			if (!(result instanceof List)) {
				log.error("invalid mock file, not a list");
				return list;
			}
			List l = (List) result;
			for (Object o : l) {
				if (!(o instanceof Map)) {
					log.error("invalid mock file, not a map, line=" + o);
					continue;
				}
				Map m = (Map) o;
				String forName = TypeSafe.anyToString(m.get("for"), "");
				if (forName.isEmpty()) {
					log.error("invalid mock file, for not found, line=" + o);
					continue;
				}
				if (!forName.startsWith("bpe.")) {
					continue;
				}
				forName = forName.substring(4).toLowerCase();
				String test = TypeSafe.anyToString(m.get("test"), "");
				if (test.isEmpty()) {
					test = "all";
				}
				String match = TypeSafe.anyToString(m.get("match"), "");
				int sleep = 0;
				Object doObj = m.get("do");
				if (doObj instanceof Map) {
					Map doMap = (Map) doObj;
					sleep = TypeSafe.anyToInt(doMap.get("sleep"));
				}
				Object r = m.get("result");
				// A missing result becomes "", which then fails the map check, so every kept rule
				// has a map result.
				if (r == null) {
					r = "";
				}
				if (!(r instanceof Map)) {
					log.error("result is not valid, must be a map, line=" + o);
					continue;
				}
				// An empty match parses to ExprTrue, so such a rule applies to every request.
				Expr expr = exprParser.parse(match);
				if (expr == null) {
					log.error("match matchExpr is not valid, line=" + o);
					continue;
				}
				MockRule item = new MockRule();
				item.test = test;
				item.forName = forName;
				item.match = match;
				item.sleep = sleep;
				item.result = (Map) r;
				item.matchExpr = expr;
				list.add(item);
			}
		} catch (Exception e) {
			log.error("mock file load exception", e);
		}
		return list;
	}

	@Override
	public FlowRes mock(String lookupName, FlowReq req) {
		String name = getTestClsName();
		if (name != null) {
			lastTestClsName = name;
		} else {
			name = lastTestClsName;
		}
		if (name == null) {
			return null;
		}
		// Example 'com.x.FooTest#testBar' gives the key 'com/x/FooTest.mock' and the test case
		// 'testBar'.
		String[] ss = name.split("#");
		String clsName = ss[0].replaceAll("\\.", "/") + ".mock";
		String testCase = ss[1];
		List<MockRule> rules = fileMap.get(clsName);
		if (rules == null || rules.size() == 0) {
			return null;
		}
		return runRule(rules, testCase, lookupName, req);
	}

	/**
	 * Finds the outermost BpeEngine.receiveMessage frame, then the first frame of the JDK's
	 * reflection (jdk.internal.reflect: NativeMethodAccessorImpl, GeneratedMethodAccessorN once
	 * JDK 17 inflates a much-called method, DirectMethodHandleAccessor from JDK 18) outside it.
	 * The frame just inside that is the method invoked by reflection, returned as "class#method".
	 */
	String getTestClsName() {
		StackTraceElement[] stackTrace = new RuntimeException().getStackTrace();
		for (int i = stackTrace.length - 1; i >= 0; i--) {
			StackTraceElement e = stackTrace[i];
			if (e.getClassName().equals(BpeEngine.class.getName()) && e.getMethodName().equals("receiveMessage")) {
				for (int j = i + 1; j < stackTrace.length; j++) {
					StackTraceElement e2 = stackTrace[j];
					if (e2.getClassName().startsWith("jdk.internal.reflect.")) {
						StackTraceElement found = stackTrace[j - 1];
						return found.getClassName() + "#" + found.getMethodName();
					}
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Rules are tried in file order. The lookup name must equal the lowercased forName exactly,
	 * and the rule's test must be 'all' or the current case. The sleep happens only after a match.
	 */
	FlowRes runRule(List<MockRule> rules, String testCase, String lookupName, FlowReq req) {
		for (MockRule rule : rules) {
			if (!lookupName.equals(rule.forName)) {
				continue;
			}
			if (!rule.test.equals("all") && !rule.test.equals(testCase)) {
				continue;
			}
			Map<String, Object> o = runRule(rule, req);
			if (o != null) {
				if (rule.sleep > 0) {
					sleep(rule.sleep);
				}
				return new FlowRes("*", o);
			}
		}
		return null;
	}

	void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/**
	 * The counters update before the match is checked, so every evaluation counts, whether it
	 * matches or not. The rule is published on this thread before eval and stays set afterwards.
	 */
	Map<String, Object> runRule(MockRule rule, FlowReq req) {
		if (rule.times == 0) {
			rule.times = 1;
			rule.startTime = System.currentTimeMillis();
		} else {
			rule.times++;
		}
		TestCaseContext.currentRule.set(rule);
		ExprDataProvider dp = new ExprDataProvider(req.data());
		if (rule.matchExpr.eval(dp)) {
			return rule.result;
		}
		return null;
	}
}
