/*
 * MyBatis plugin that, after each statement is prepared, checks SQL that com.zalmevel.seconddev
 * code sends through mybatis-plus for a tenant_key condition, and throws when the condition is
 * missing. intercept finds the calling frame on the stack and builds a "class#method" key from it.
 * The SQL passes if that key is whitelisted, or if its method carries a SqlInterceptor annotation
 * that turns off the TENANT_KEY check. Annotation lookups and their skip results are cached per
 * key in two concurrent maps. For SELECT, UPDATE and DELETE the WHERE clause is tested on a
 * Calcite parse tree, with a regular expression used instead when that check throws.
 */
package com.zalmevel.loom.context.interceptor.mybatis;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.zalmevel.loom.api.annotation.SqlInterceptor;
import com.zalmevel.loom.api.inter.SqlInterceptorType;
import com.zalmevel.loom.context.ast.SqlAst;
import com.zalmevel.loom.context.common.exception.LoomSqlInterceptorException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.ibatis.executor.statement.PreparedStatementHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * Only StatementHandler.prepare(Connection, Integer) is wrapped, so invocation.proceed() returns
 * the prepared java.sql.Statement and getTarget() is the StatementHandler.
 */
@Intercepts(
        {
                @Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class})
        }
)
@Component
public class TanantKeySqlInterceptor implements Interceptor, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(TanantKeySqlInterceptor.class);

    // Comma-separated "class#method" keys to let through unchecked; the default is empty, which
    // leaves whiteListSet empty.
    @Value("${loom.seconddev.sql.interceptor.white-list:}")
    private String seconddevSqlInterceptorWhiteList;

    // Replaced once by afterPropertiesSet and afterwards only read by intercept.
    private Set<String> whiteListSet = Sets.newHashSet();

    // Keyed by "class#method"; only annotations that were found are put, never a null.
    private Map<String, SqlInterceptor> annoCache = Maps.newConcurrentMap();

    // Keyed by "class#method"; true means the caller's annotation turns the tenant check off,
    // false means the SQL must be checked.
    private Map<String, Boolean> checkCache = Maps.newConcurrentMap();

    /**
     * 白名单在属性注入完成后解析
     */
    @Override
    public void afterPropertiesSet() {
        log.info("loom 二开sql拦截白名单 => {}", seconddevSqlInterceptorWhiteList);
        Set<String> set = Sets.newHashSet();
        if (StrUtil.isNotBlank(seconddevSqlInterceptorWhiteList)) {
            // Blank items are dropped and the rest trimmed, so " a.B#m, ,c.D#n " gives {"a.B#m",
            // "c.D#n"}.
            set = Sets.newHashSet(Splitter.on(",").omitEmptyStrings().trimResults().split(seconddevSqlInterceptorWhiteList).iterator());
        }
        // A fresh set is assigned even when the property is blank, so whiteListSet is empty rather
        // than null.
        whiteListSet = set;
    }

    // True only when the annotation is present, its intercept() is false and its types() include
    // TENANT_KEY; a null annotation, intercept() true or other types all mean the SQL is checked.
    public boolean checkIsSkip(SqlInterceptor sqlInterceptor) {
        if (Objects.nonNull(sqlInterceptor) && sqlInterceptor.intercept() == false) {
            for (SqlInterceptorType sqlInterceptorType : sqlInterceptor.types()) {
                if (sqlInterceptorType == SqlInterceptorType.TENANT_KEY) {
                    return true;
                }
            }
        }
        return false;
    }

    // Frame 0 is the innermost call. Returns the innermost com.zalmevel.seconddev frame whose frame
    // two steps further in belongs to mybatis-plus, i.e. second-dev code that reached the database
    // through mybatis-plus with one frame between. null means the statement is not checked at all.
    public StackTraceElement checkIsSeconddevPackage() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            if (stackTraceElement.getClassName().startsWith("com.zalmevel.seconddev")) {
                if (i - 2 >= 0) {
                    //baomidou.mybatisplus spring ecology
                    StackTraceElement prevStackTrace = stackTrace[i - 2];
                    if (prevStackTrace.getClassName().startsWith("com.baomidou.mybatisplus")) {
                        return stackTraceElement;
                    }
                }

            }
        }
        return null;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The statement is prepared before any check, so a refused statement already exists when
        // the exception is thrown.
        Object returnObject = invocation.proceed();
        StackTraceElement stackTraceElement = checkIsSeconddevPackage();
        if (Objects.nonNull(stackTraceElement)) {
            log.debug("执行loom 二开sql拦截器");
            // Same shape as the whitelist entries, e.g. "com.zalmevel.seconddev.Foo#bar".
            String cacheKey = String.format("%s#%s", stackTraceElement.getClassName(), stackTraceElement.getMethodName());
            //白名单
            if (whiteListSet.contains(cacheKey)) {
                return returnObject;
            }
            // noSkip records that a cached result already ruled out skipping, so the reflective
            // lookup below runs only on a key's first visit.
            boolean noSkip = false;
            //是否缓存过并且跳过
            if (checkCache.containsKey(cacheKey)) {
                //需要跳过走原逻辑
                if (checkCache.get(cacheKey)) {
                    return returnObject;
                }
                //有标注，非标注白名单
                else {
                    noSkip = true;
                }
            }

            // Re-evaluates a cached annotation and refreshes checkCache; keys whose method had no
            // annotation never reach this branch.
            if (annoCache.containsKey(cacheKey)) {
                SqlInterceptor sqlInterceptor = annoCache.get(cacheKey);
                boolean res = checkIsSkip(sqlInterceptor);
                checkCache.put(cacheKey, res);
                if (res) {
                    return returnObject;
                } else {
                    noSkip = true;
                }
            }

            if (noSkip == false) {
                // First visit for this key: the annotation is looked up by reflection; a missing
                // one is not cached, but its false skip result is.
                SqlInterceptor sqlInterceptor = getInterceptorAnno(stackTraceElement);
                if (Objects.nonNull(sqlInterceptor)) {
                    annoCache.put(cacheKey, sqlInterceptor);
                }
                //是否跳过当前检查
                boolean res = checkIsSkip(sqlInterceptor);
                checkCache.put(cacheKey, res);
                if (res) {
                    return returnObject;
                }
            }

            StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
            // Reads the handler's delegate field and then its mappedStatement field by reflection.
            MappedStatement mappedStatement = getMappedStatement(statementHandler);
            log.info("loom sql 拦截 => {}", cacheKey);
            SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
            // INSERT and every other command type pass unchecked.
            if (sqlCommandType == SqlCommandType.DELETE || sqlCommandType == SqlCommandType.UPDATE || sqlCommandType == SqlCommandType.SELECT) {
                // The bound SQL still holds ? placeholders, not parameter values.
                String sql = statementHandler.getBoundSql().getSql();
                log.debug("当前执行sql被拦截: {} ", sql);
                try {
                    boolean checkByAst = checkHasTenantKeyByAst(sql);
                    if (checkByAst == false) {
                        throw new LoomSqlInterceptorException("当前执行sql缺少租户条件已被拦截");
                    }
                } catch (Exception e) {
                    boolean checkByRegex = checkHasTenantKeyByRegex(sql);
                    if (checkByRegex == false) {
                        // the executor never gets the refused statement, so it is closed here
                        ((Statement) returnObject).close();
                        throw new LoomSqlInterceptorException("当前执行sql缺少租户条件已被拦截");
                    }
                }
            }
        }

        return returnObject;
    }

    /**
     * 通过ast解析
     */
    private boolean checkHasTenantKeyByAst(String sql) throws SqlParseException {
        SqlNode node = SqlAst.parseSql(sql);
        // A SELECT with ORDER BY parses as an order-by node wrapping the SELECT.
        if (node instanceof SqlOrderBy) {
            node = ((SqlOrderBy) node).query;
        }
        SqlNode where = null;
        // Only SELECT, UPDATE and DELETE nodes yield a condition; any other node leaves where null
        // and returns false.
        if (node instanceof SqlSelect) {
            where = ((SqlSelect) node).getWhere();
        } else if (node instanceof SqlUpdate) {
            where = ((SqlUpdate) node).getCondition();
        } else if (node instanceof SqlDelete) {
            where = ((SqlDelete) node).getCondition();
        }
        if (Objects.isNull(where)) {
            return false;
        }
        // The column counts if it matches tenant_key exactly as a map key, or case-insensitively
        // within an entry's "names" list.
        String key = "tenant_key";
        // A WHERE node that is not a SqlBasicCall makes this cast throw, which sends the caller to
        // the regex check.
        Map<String, Map<String, Object>> conditionMap = SqlAst.splitConditionToList((SqlBasicCall) where);
        boolean res = conditionMap.containsKey(key);
        if (res == false) {
            for (Map.Entry<String, Map<String, Object>> stringMapEntry : conditionMap.entrySet()) {
                // The first case-insensitive match in any entry's "names" list returns true at
                // once.
                List<String> names = (List<String>) stringMapEntry.getValue().get("names");
                for (String name : names) {
                    if (StrUtil.equalsIgnoreCase(name, key)) {
                        res = true;
                        break;
                    }
                }
                if (res) {
                    return res;
                }
            }
        }
        return res;
    }

    /**
     * 通过正则检查
     */
    private boolean checkHasTenantKeyByRegex(String sql) {
        // Case-insensitive. '.' stops at line ends, so each line is tried on its own, and the greedy
        // group 1 puts group 2 after the last "where" on the line; a "where" that ends its line
        // takes the next line as group 2. For "select * from t where id=? and tenant_key=?" group
        // 2 is "id=? and tenant_key=?", so the result is true.
        Pattern pattern = Pattern.compile("(.*)where\\s(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            String str = matcher.group(2);
            if (Objects.nonNull(str)) {
                // Substring match, so a column such as tenant_key_old also counts.
                if (StrUtil.containsIgnoreCase(str, "tenant_key")) {
                    return true;
                }
            }
        }
        return false;
    }

    private SqlCommandType getSqlCmd(StatementHandler statementHandler) {
        // Same reflective path as getMappedStatement, returning only the command type.
        PreparedStatementHandler preparedStatementHandler = (PreparedStatementHandler) ReflectUtil.getFieldValue(statementHandler, "delegate");
        MappedStatement mappedStatement = (MappedStatement) ReflectUtil.getFieldValue(preparedStatementHandler, "mappedStatement");
        return mappedStatement.getSqlCommandType();
    }

    private MappedStatement getMappedStatement(StatementHandler statementHandler) {
        // The handler must hold a PreparedStatementHandler in its delegate field, as MyBatis's
        // routing handler does for prepared statements; any other type makes the cast throw.
        PreparedStatementHandler preparedStatementHandler = (PreparedStatementHandler) ReflectUtil.getFieldValue(statementHandler, "delegate");
        return (MappedStatement) ReflectUtil.getFieldValue(preparedStatementHandler, "mappedStatement");
    }

    private SqlInterceptor getInterceptorAnno(StackTraceElement stackTraceElement) {
        try {
            // A stack frame gives no parameter types, so each method whose name matches ignoring
            // case is tried in turn, and the first one carrying SqlInterceptor wins.
            Method[] methods = ReflectUtil.getMethods(Class.forName(stackTraceElement.getClassName()));
            for (Method method : methods) {
                if (StrUtil.equalsIgnoreCase(method.getName(), stackTraceElement.getMethodName())) {
                    Annotation[] annotations = AnnotationUtils.getAnnotations(method);
                    for (Annotation annotation : annotations) {
                        if (annotation.annotationType() == SqlInterceptor.class) {
                            return (SqlInterceptor) annotation;
                        }
                    }
                }
            }
            return null;


        } catch (ClassNotFoundException e) {
            log.error("stackTraceElement 获取类名错误 => {}", e.getMessage());
            // With no class there is no annotation, so the caller goes on to check the SQL.
            return null;
        }
    }
}
