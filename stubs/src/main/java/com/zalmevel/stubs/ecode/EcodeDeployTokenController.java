// Stands in for the ecode server's deploy-token check that DeployController asks before it
// deploys a jar: code 200 when the token is the one of the setting loom.stub.ecode.deploy-token,
// else 403. With the setting blank every token is refused.
package com.zalmevel.stubs.ecode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ecode/monitor/loom")
public class EcodeDeployTokenController {

    @Value("${loom.stub.ecode.deploy-token:}")
    private String deployToken;

    @GetMapping("/checkDeployToken")
    public Map<String, Object> checkDeployToken(@RequestParam(value = "token", required = false) String token) {
        boolean valid = StringUtils.isNotBlank(deployToken) && deployToken.equals(token);
        Map<String, Object> result = new HashMap<>();
        result.put("code", valid ? 200 : 403);
        result.put("msg", valid ? "ok" : "deploy token invalid");
        return result;
    }
}
