/*
 * Endpoints under /seconddev/remote that tag or add their parameters. For example, /echo?q=a
 * answers "echo:a", /sum?a=2&b=3 answers 5 and /later?q=a answers "later:a", so any change made by
 * a remote hook shows in the answer.
 */
package com.zalmevel.seconddev.remote;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/seconddev/remote")
public class RemoteController {

    @GetMapping("/echo")
    public String echo(@RequestParam String q) {
        return "echo:" + q;
    }

    @GetMapping("/sum")
    public int sum(@RequestParam int a, @RequestParam int b) {
        // int addition wraps on overflow, so a=2147483647 and b=1 give -2147483648.
        return a + b;
    }

    @GetMapping("/later")
    public String later(@RequestParam String q) {
        return "later:" + q;
    }
}
