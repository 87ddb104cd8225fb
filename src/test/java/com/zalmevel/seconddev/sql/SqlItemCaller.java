/*
 * Wraps SqlItemMapper in list, update, delete and insert calls, most of them filtered on column
 * tenant_key through MyBatis-Plus wrappers. listAll, listAllUnchecked, listAllWhiteListed and
 * rename with a null tenant run with no condition, so they reach every tenant's rows unless the
 * SQL interceptor steps in.
 */
package com.zalmevel.seconddev.sql;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.zalmevel.loom.api.annotation.SqlInterceptor;
import java.util.List;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Seconddev code reaching the database through its own MyBatis-Plus mapper (registered here by
 * @MapperScan, as a seconddev jar does).
 */
@Component
@MapperScan(basePackageClasses = SqlItemMapper.class)
public class SqlItemCaller {
    @Autowired
    private SqlItemMapper mapper;

    public List<SqlItem> listByTenant(String tenantKey) {
        return mapper.selectList(Wrappers.<SqlItem>query().eq("tenant_key", tenantKey));
    }

    public List<SqlItem> listByTenantOrdered(String tenantKey) {
        // orderByDesc("id") puts the newest auto-increment ids first.
        return mapper.selectList(Wrappers.<SqlItem>query().eq("tenant_key", tenantKey).orderByDesc("id"));
    }

    public List<SqlItem> selfJoin(String tenantKey) {
        return mapper.selfJoin(tenantKey);
    }

    public List<SqlItem> listByTenantExcept(String tenantKey, String name) {
        return mapper.listByTenantExcept(tenantKey, name);
    }

    public List<SqlItem> listAll() {
        // A null wrapper gives a SELECT with no WHERE clause.
        return mapper.selectList(null);
    }

    public int rename(String tenantKey, String name) {
        SqlItem item = new SqlItem();
        item.setName(name);
        // A null tenantKey passes a null wrapper, so the UPDATE has no WHERE clause and renames
        // every row. Only name is set, and by default MyBatis-Plus leaves null fields out of the
        // SET clause. The call returns the number of rows changed.
        return mapper.update(item, tenantKey == null ? null : Wrappers.<SqlItem>update().eq("tenant_key", tenantKey));
    }

    public int deleteByTenant(String tenantKey) {
        // Returns the number of rows deleted.
        return mapper.delete(Wrappers.<SqlItem>query().eq("tenant_key", tenantKey));
    }

    public int add(SqlItem item) {
        // Returns the inserted row count; with IdType.AUTO, MyBatis-Plus writes the generated id
        // back into item.
        return mapper.insert(item);
    }

    @SqlInterceptor(intercept = false)
    public List<SqlItem> listAllUnchecked() {
        return mapper.selectList(null);
    }

    // Named in loom.seconddev.sql.interceptor.white-list.
    public List<SqlItem> listAllWhiteListed() {
        return mapper.selectList(null);
    }
}
