package com.zalmevel.loom.context.register;

import lombok.Getter;
import lombok.Setter;

/**
 * 老埋点事件处理器：@RegHook / @RegHookExec 标注的二开类继承此类，
 * 注册时 LoomRegHookContainer 把注解的属性写入下列字段。
 * 宿主通过 LoomRegHookContainer.getModuleRegHookMap(async, module, event) 取出处理器，按顺序调用 handle。
 */
@Getter
@Setter
public abstract class AbstractRegHookEvent {

    // 模块名称
    private String eventModule;
    // 事件名称
    private String eventName;
    // 执行顺序
    private int order;
    // 事件描述
    private String descr;
    // 是否异步
    private boolean async;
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
     * 执行事件
     *
     * @param args 事件参数
     * @return 执行结果
     */
    public abstract Object handle(Object... args);
}
