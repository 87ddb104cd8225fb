/*
 * Endpoints under /seconddev/hook. Two of them echo q unchanged, so the URL-keyed hooks of UrlHook
 * show in the answer. /tenant goes through GreetService.tenant, so GreetHook's tenant-limited hook
 * can act there.
 */
package com.zalmevel.seconddev.hook;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/seconddev/hook")
public class HookController {

    @Autowired
    private GreetService greetService;

    @GetMapping("/echo")
    public String echo(@RequestParam String q) {
        return q;
    }

    /**
     * Both paths reach this one method, and UrlHook hooks each path on its own, appending "1" or
     * "2".
     */
    @GetMapping({"/twice", "/twice2"})
    public String twice(@RequestParam String q) {
        return q;
    }

    @GetMapping("/tenant")
    public String tenant(@RequestParam String q) {
        return greetService.tenant(q);
    }
}
