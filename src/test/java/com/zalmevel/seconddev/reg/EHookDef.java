/*
 * Hook definitions for the meeting module. DEF_A and DEF_B carry @WeaHook with codes equal to
 * their own values, only DEF_A has a desc, and PLAIN carries no annotation.
 */
package com.zalmevel.seconddev.reg;

import com.zalmevel.loom.api.enums.WeaHookModuleInfo;
import com.zalmevel.loom.context.annotation.WeaHook;
import com.zalmevel.loom.context.annotation.WeaHookDef;

@WeaHookDef(moduleInfo = WeaHookModuleInfo.MEETING)
public class EHookDef {
    @WeaHook(code = "loomtest_e_def_a", owner = "e", desc = "def a", descLabelId = 1)
    public static final String DEF_A = "loomtest_e_def_a";

    @WeaHook(code = "loomtest_e_def_b", owner = "e", descLabelId = 2)
    public static final String DEF_B = "loomtest_e_def_b";

    // not a hook definition: no @WeaHook
    public static final String PLAIN = "loomtest_e_plain";
}
