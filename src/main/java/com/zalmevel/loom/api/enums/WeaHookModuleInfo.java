/*
 * Maps each hook module constant to three values: a numeric label id, a display name and an
 * application name. The static lookup scans the constants in declaration order and compares the
 * given application name with each constant's current appName. The setters change fields on the
 * shared constants. A change is therefore seen by every caller in the JVM and also shifts what the
 * lookup returns.
 */
package com.zalmevel.loom.api.enums;

public enum WeaHookModuleInfo {


    //流程
    WORKFLOW_PATHDEF(273501, "流程路径", "weaver-workflow-pathdef"),
    WORKFLOW_LIST(273502, "流程列表", "weaver-workflow-list"),
    WORKFLOW_CORE(273503, "流程流转", "weaver-workflow-core"),
    WORKFLOW_MARK(273504, "流程编号", "weaver-workflow-mark"),
    WORKFLOW_REPORT(273505, "流程上报", "weaver-workflow-report"),

    //会议
    MEETING(273506, "会议管理", "weaver-meeting-service"),

    //绩效
    PERFORMANCE(273507, "绩效考核", "weaver-wr-performance-service"),

    //薪酬
    HRM_SALARY(273508, "薪酬管理", "weaver-hrm-salary-service"),

    //文件
    FILE_APP(273509, "文件服务", "weaver-file-service"),
    FILE_SDK(273510, "文件服务sdk", "weaver-upload-download"),

    //画像
    PORTRAIT(273511, "工作画像", "weaver-portrait-service"),

    //hrm
    HR_SYNC(273512, "HR同步", "weaver-hr-sync-service"),
    ATTEND(273513, "出勤服务", "weaver-attend-service"),
    ATTEND_CARD(273514, "出勤打卡服务", "weaver-attend-card-service"),

    //mail
    MAIL_BASE(273638, "邮件基础服务", "weaver-mail-base-service"),
    MAIL_SEND(273639, "邮件发送服务", "weaver-mail-send-service"),
    MAIL_RECEIVE(273640, "邮件接收服务", "weaver-mail-receive-service"),

    //协作
    COWORK_SERVICE(273641, "协作服务", "weaver-cowork-service"),

    RECRUIT_SERVICE(273642, "招聘服务", "weaver-recruit-service"),

    ODOC(274736, "公文管理", "weaver-odoc-service"),
    ODOC_EXCHANGE(274737, "公文交换中心", "weaver-odocexchange-service"),

    //知识
    DOC(282084, "知识管理", "weaver-doc-service"),

    //组织
    HRM(282752, "组织管理", "weaver-hrm-service"),
    //电子签
    SIGNCENTER(283847, "电子签", "weaver-signcenter-service"),

    FNA_BANK(288178, "银企互联", "weaver-fna-enterprise-bank-service"),
    
    DATA_SECURITY(291361, "数据安全", "weaver-datasecurity"),
    
    ESEARCH_SEARCH(291362, "全文检索搜索服务", "weaver-esearch-search-service"),
    ESEARCH_DATA(291363, "全文检索数据服务", "weaver-esearch-data-service"),
    ESEARCH_ANALYSIS(291364, "全文检索分析服务", "weaver-esearch-analysis-service"),
    
    MAINLINE(291365, "项目管理", "weaver-project-service"),

    EBUILDER_DESIGNER(308413, "EB页面服务", "weaver-designer-service"),
    /**
     * This semicolon ends the constant list, so new constants go above it.
     */
    ;

    /**
     * This field is public and not final. Code can reassign it directly, bypassing setLabelId, and
     * the change is shared by every reference to the constant.
     */
    public int labelId;

    private String moduleName;

    private String appName;

    /**
     * Enum constructors run once per constant, when the class is initialised. Each constant starts
     * with the three values listed in its declaration.
     */
    WeaHookModuleInfo(int labelId, String moduleName, String appName) {
        this.labelId = labelId;
        this.moduleName = moduleName;
        this.appName = appName;
    }

    /**
     * This and the other setters mutate a singleton constant rather than a copy.
     */
    public void setLabelId(int labelId) {
        this.labelId = labelId;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Returns the first constant whose current appName equals the argument, or null when none
     * match. For example, "weaver-doc-service" gives DOC and an unknown name gives null. A null
     * argument also yields null, because equals is called on the stored name, which each constant
     * initialises to a non-null string.
     */
    public static WeaHookModuleInfo getWeaHookModuleInfo(String appName) {
        WeaHookModuleInfo[] values = WeaHookModuleInfo.values();
        for (WeaHookModuleInfo value : values) {
            if (value.getAppName().equals(appName)) {
                return value;
            }
        }
        return null;
    }

    public int getLabelId() {
        return labelId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getAppName() {
        return appName;
    }

}
