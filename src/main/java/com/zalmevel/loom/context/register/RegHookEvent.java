package com.zalmevel.loom.context.register;

import com.zalmevel.loom.context.domain.WeaHookRequest;
import com.zalmevel.loom.context.domain.WeaHookResponse;
import lombok.Getter;
import lombok.Setter;

/**
 * 新埋点事件处理器：@WeaHookReg / @WeaHookExec 标注的二开类继承此类，按code注册，
 * 注册时 LoomRegHookContainer 把注解的属性写入下列字段。
 * 宿主通过 LoomRegHookContainer.getRegHookEventListByCode(sync, code) 取出处理器，按顺序调用 handle。
 */
@Getter
@Setter
public abstract class RegHookEvent {

    // 埋点编码
    private String code;
    // 执行顺序
    private int order;
    // 是否同步
    private boolean sync;
    // 是否生效
    private boolean status;
    // 二开类的全路径名
    private String secClazz;
    // 二开代码所在的jar包
    private String secJar;
    // 是否记录日志
    private boolean enableLog;
    // 生效租户，逗号分隔
    private String exec_tks;

    /**
     * 执行埋点
     *
     * @param request  请求，类型为埋点定义(@WeaHook)的requestType
     * @param response 响应，类型为埋点定义的responseType，通过success / fail 写入结果
     * @return 响应
     */
    public abstract WeaHookResponse handle(WeaHookRequest request, WeaHookResponse response);
}
