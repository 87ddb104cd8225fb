package com.zalmevel.seconddev.sql;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface SqlItemMapper extends BaseMapper<SqlItem> {
    @Select("SELECT a.* FROM loom_sql_item a, loom_sql_item b WHERE a.id = b.id AND a.tenant_key = #{tenantKey}")
    List<SqlItem> selfJoin(String tenantKey);

    // "!=" is beyond the SQL parser of the AST check, so the regex decides
    @Select("SELECT * FROM loom_sql_item\nWHERE\n  tenant_key = #{tenantKey} AND name != #{name}")
    List<SqlItem> listByTenantExcept(@Param("tenantKey") String tenantKey, @Param("name") String name);
}
