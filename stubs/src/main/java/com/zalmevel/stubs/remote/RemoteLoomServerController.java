// Stands in for the remote loom server, which is part of the platform and not here. It serves the
// remote hook configuration from the setting loom.stub.remote.hooks (read at each request), takes
// the remote before and after calls, handing back the parameters and the result, and keeps a log
// line for each call until the caller fetches the lines of its sign.
package com.zalmevel.stubs.remote;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteLoomServerController {

    @Autowired
    private Environment environment;

    private final Map<String, List<JSONObject>> logs = new ConcurrentHashMap<>();

    @GetMapping(value = "/loom/getRemoteHooks", produces = "application/json")
    public String getRemoteHooks() {
        return environment.getProperty("loom.stub.remote.hooks", "");
    }

    @PostMapping("/loom/invokeBeforeMethod")
    public JSONObject invokeBeforeMethod(@RequestBody JSONObject data) {
        JSONObject param = data.getJSONObject("loomMethodParam");
        log(data.getString("logSign"), "remote before: " + param.getString("invocationPath"), 1);
        JSONObject res = new JSONObject(param);
        res.put("code", "200");
        return res;
    }

    @PostMapping("/loom/invokeAfterMethod")
    public JSONObject invokeAfterMethod(@RequestBody JSONObject data) {
        JSONObject param = data.getJSONObject("loomMethodParam");
        log(data.getString("logSign"), "remote after: " + param.getString("invocationPath"), 301);
        JSONObject res = new JSONObject();
        res.put("code", "200");
        res.put("loomMethodParam", param);
        res.put("result", data.get("result"));
        return res;
    }

    @PostMapping("/loom/getLogs")
    public JSONArray getLogs(@RequestBody JSONObject data) {
        List<JSONObject> lines = logs.remove(data.getString("sign"));
        return lines == null ? new JSONArray() : new JSONArray(new ArrayList<>(lines));
    }

    /**
     * Remote log orders come 100 above the caller's, as the caller's own remote lines do.
     */
    private void log(String sign, String content, int order) {
        if (sign == null) {
            return;
        }
        JSONObject line = new JSONObject();
        line.put("sign", sign);
        line.put("content", content);
        line.put("spendTime", 0L);
        line.put("order", order + 100);
        logs.computeIfAbsent(sign, k -> new CopyOnWriteArrayList<>()).add(line);
    }
}
