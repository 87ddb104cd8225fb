/*
 * Holds the shared string names used across loom for distributed locks, message queues, cache keys
 * and hook kinds, along with size limits and file suffixes. Two static helpers build composite
 * cache keys by joining a prefix and a suffix with a colon.
 */
package com.zalmevel.loom.context.constance;

public class LoomConstant {

    /**
     * Names of distributed locks. This one has the same text as ECODE_LOOM_METHODS_CACHE_KEY, so
     * the lock name and the cache key are the same string.
     */
    public static final String DISTRIBUTIONLOCK_ECODE_LOOM_METHODS = "ECODE_LOOM_METHODS";

    public static final String DISTRIBUTIONLOCK_WEA_HOOK_API_INFO = "WEA_HOOK_API_INFO";

    public static final String DISTRIBUTIONLOCK_WEA_HOOK_DEF_INFO = "WEA_HOOK_DEF_INFO";

    /**
     * Evaluates to 86400, the number of seconds in 24 hours.
     */
    public static final int EXPIRE_TIME_ONE_MINUTES = 24 * 60 * 60;

    /**
     * 成功
     */
    public static final String SUCCESS = "SUCCESS";

    /**
     * 失败
     */
    public static final String ERROR = "ERROR";

    /**
     * 关联关系
     */
    public static final String WEA_REG_HOOK = "WEA_REG_HOOK";

    /**
     * 关联关系
     */
    public static final String OLD_REG_HOOK = "OLD_REG_HOOK";
    /** before 前置钩子 */
    public static final String LOOM_BEFORE = "LOOM_BEFORE";

    /** after 后置钩子 */
    public static final String LOOM_AFTER = "LOOM_AFTER";

    /**
     * 注册方法到loom,被loom后端通过 feign接口反引
     */
    public static final String REG_HOOK = "REG_HOOK";

    /**
     * loom下面所有微服务的集合
     */
    public static final String LOOM = "LOOM";

    /**
     * 非loom下面所有微服务的集合
     */
    public static final String OTHER = "OTHER";


    /**
     * 异步消息队列----ecode任务
     */
    public static final String ECODE_QUEUE_NAME = "ECODE_TASK_QUEUE";

    /**
     * 异步消息队列----记录钩子执行日志
     */
    public static final String HOOK_LOG_QUEUE = "HOOK_LOG_QUEUE";

    /**
     * 异步消息队列----更新钩子定义列表
     */
    public static final String UPDATE_HOOK_DEF_QUEUE = "UPDATE_HOOK_DEF_QUEUE";


    /**
     * 异步消息队列----更新钩好挂载列表
     */
    public static final String UPDATE_HOOK_API_QUEUE = "UPDATE_HOOK_API_QUEUE";

    /**
     * 异步消息队列----更新模式挂载列表
     */
    public static final String UPDATE_MODE_HOOK_QUEUE = "UPDATE_MODE_HOOK_QUEUE";

    /**
     * 在retrofit2中使用
     */
    public static final String SAPI = "SAPI";

    /**
     * 在upcall中使用
     */
    public static final String DUBBO = "DUBBO";

    /**
     * 默认和异常都使用这个值进行兜底
     */
    public static final String DEFAULT = "DEFAULT";

    // 安全准入部分
    /**
     * 安全准入任务队列
     */
    public static final String UPDATE_SEC_ADMITTANCE_QUEUE = "UPDATE_SEC_ADMITTANCE_QUEUE";

    /**
     * ecode安全准入缓存信息
     */
    public static final String ECODE_SEC_ADMITTANCE_CACHE_KEY = "ECODE_SEC_ADMITTANCE_CACHE_KEY";

    /**
     *模块权限
     */
    public static final String ECODE_MODULE = "ECODE_MODULE";

    /**
     * 钩好列表存储桶
     */
    public static final String HOOK_LIST_CACHE_BUCKET = "HOOK_LIST_CACHE_BUCKET";

    /**
     * 钩子集合
     */
    public static final String ECODE_LOOM_METHODS_CACHE_KEY = "ECODE_LOOM_METHODS";

    /**
     * 模式钩子当前状态
     */
    public static final String ECODE_MODE_HOOK_STATUS_CACHE_KEY = "ECODE_MODE_HOOK_STATUS";

    /**
     * 当前所有挂载的模式钩子
     */
    public static final String ECODE_ALL_MODE_HOOK_STATUS_CACHE_KEY = "ECODE_ALL_MODE_HOOK_STATUS";

    /**
     * 挂载列表
     */
    public static final String ECODE_WEA_HOOK_API_CACHE_KEY = "ECODE_WEA_HOOK_API";

    /**
     * 定义列表
     */
    public static final String ECODE_WEA_HOOK_DEF_CACHE_KEY = "ECODE_WEA_HOOK_DEF";

    /**
     * Puts the bucket name in front of the given key with a colon between them. For example,
     * ECODE_WEA_HOOK_API gives HOOK_LIST_CACHE_BUCKET:ECODE_WEA_HOOK_API. A null argument is
     * appended as the text null.
     */
    public static String getHookListCacheKey(String cacheKey) {
        StringBuilder key = new StringBuilder();
        key.append(HOOK_LIST_CACHE_BUCKET);
        key.append(":");
        key.append(cacheKey);
        return key.toString();
    }

    /** 模式状态拼接 **/
    public static String getModeHookStatusCacheKey(String cacheKey, String serviceName) {
        // Called with ECODE_MODE_HOOK_STATUS_CACHE_KEY and a service named svc, this gives
        // ECODE_MODE_HOOK_STATUS:svc; a null in either position is formatted as null.
        return String.format("%s:%s", cacheKey, serviceName);
    }

    /**
     * 5242880 is 5 × 1024 × 1024, and the block size below, 1572864, is 1.5 × 1024 × 1024. Neither
     * field is final, so any class can change them at runtime.
     */
    public static int logStrMaxLength = 5242880;

    /**
     * 块大小
     */
    public static int oneAndHalfMBLength = 1572864;

    //字节码文件后缀
    public static final String CLASS_SUFFIX = ".class";

    //java源文件后缀
    public static final String JAVA_SUFFIX = ".java";



    public static final String ALL_TEAMS = "all_teams";

}
