/*
 * Read-only pair of the initial policy id and rule id, with getters only.
 */
package com.calrelix.http.bean;

/**
 * The policy and rule a newly bound device starts with (part of the register answer).
 */
public class PolicyRuleInfo {

    private String policyId;
    private String ruleId;

    public String getPolicyId() {
        return policyId;
    }

    public String getRuleId() {
        return ruleId;
    }
}
