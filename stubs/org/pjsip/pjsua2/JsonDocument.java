// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;

public class JsonDocument {
    private ContainerNode root;
    public void loadFile(String filename) throws Exception {
        root = new ContainerNode(new JSONObject(new String(Files.readAllBytes(Paths.get(filename)), "UTF-8")));
    }
    public ContainerNode getRootContainer() throws Exception { return root; }
    public void delete() { root = null; }
}
