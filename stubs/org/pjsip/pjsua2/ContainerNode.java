// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

import org.json.JSONObject;

public class ContainerNode {
    private final JSONObject json;
    ContainerNode(JSONObject json) { this.json = json; }
    public ContainerNode readContainer(String name) throws Exception { return new ContainerNode(json.getJSONObject(name)); }
    long getLong(String section, String name, long fallback) {
        JSONObject o = section == null ? json : json.optJSONObject(section);
        return o == null ? fallback : o.optLong(name, fallback);
    }
}
