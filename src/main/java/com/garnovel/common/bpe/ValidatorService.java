/*
 * Holds validation rules for each flow and checks request data against them. addRule creates a
 * Validator through Validators for every listed field and every ###-separated rule, caches
 * validators by rule text, and files them under the class whose static initializer is making the
 * call. validate runs a flow's rules in registration order and returns a FlowRes for the first
 * failure. Its message comes from the rule, from an error-message converter, or from a default.
 */
package com.garnovel.common.bpe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import krpc.rpc.core.ValidateResult;

public class ValidatorService {
  static class ValidateRule {
    String fieldName;
    Validator validator;
    int retCode;
    String retMsg;

    ValidateRule(String fieldName) {
      this.fieldName = fieldName;
    }
  }

  private Map<String, Validator> validatorCache = new HashMap<>();
  private Map<String, List<ValidateRule>> ruleMap = new HashMap<>();

  protected void addRule(String names, String rules) {
    // Rules added without a code fail with retCode -702 and no custom message.
    addRule(names, rules, -702, null);
  }

  protected void addRule(String names, String rules, int retCode) {
    addRule(names, rules, retCode, null);
  }

  private String getFlowName() {
    StackTraceElement[] elems = Thread.currentThread().getStackTrace();
    // Only the first eight stack frames are searched for a static initializer, so addRule must be
    // reached from a class's static initialization within a few calls; otherwise it gets null and
    // the rule is dropped.
    for (int i = 0; i < 8; i++) {
      StackTraceElement e = elems[i];
      String methodName = e.getMethodName();
      if (methodName.equals("<clinit>")) {
        return e.getClassName();
      }
    }
    return null;
  }

  private Validator getValidator(String rule) {
    Validator v = validatorCache.get(rule);
    if (v != null) {
      return v;
    }
    v = Validators.createValidator(rule);
    validatorCache.put(rule, v);
    return v;
  }

  protected void addRule(String names, String rules, int retCode, String retMsg) {
    String flowName = getFlowName();
    if (flowName == null) {
      return;
    }
    List<ValidateRule> rulesList = ruleMap.get(flowName);
    if (rulesList == null) {
      rulesList = new ArrayList<>();
      ruleMap.put(flowName, rulesList);
    }
    // Every field gets every rule, e.g. names "a,b" with rules "x###y" add four entries: a-x, a-y,
    // b-x, b-y.
    String[] namesArray = names.split(",");
    String[] rulesArray = rules.split("###");
    for (String fieldName : namesArray) {
      for (String rule : rulesArray) {
        ValidateRule vr = new ValidateRule(fieldName);
        vr.validator = getValidator(rule);
        vr.retCode = retCode;
        vr.retMsg = retMsg;
        rulesList.add(vr);
      }
    }
  }

  public FlowRes validate(String flowName, FlowReq req) {
    return validate(flowName, req.data());
  }

  public FlowRes validate(String flowName, FlowMap map) {
    List<ValidateRule> rules = ruleMap.get(flowName);
    if (rules == null || rules.size() == 0) {
      return FlowRes.ok();
    }
    for (ValidateRule r : rules) {
      Object value = map.v(r.fieldName);
      if (!r.validator.validate(value)) {
        String retMsg = r.retMsg;
        // The message is chosen in this order: the rule's own message, then the converter's text
        // for the retCode, then the default.
        if ((retMsg == null || retMsg.isEmpty()) && ValidateResult.errorMsgConverter != null) {
          retMsg = ValidateResult.errorMsgConverter.getErrorMsg(r.retCode);
        }
        if (retMsg == null || retMsg.isEmpty()) {
          retMsg = "validate error:";
        }
        // A message ending in a colon gets the field name appended, e.g. "validate error:" becomes
        // "validate error: age"; otherwise each %s is replaced by the field name.
        if (retMsg.endsWith(":")) {
          retMsg = retMsg + " " + r.fieldName;
        } else if (retMsg.contains("%s")) {
          retMsg = retMsg.replace("%s", r.fieldName);
        }
        return new FlowRes(r.retCode, retMsg);
      }
    }
    return FlowRes.ok();
  }
}
