package com.zalmevel.seconddev.sql;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Select;

public interface SqlItemMapper extends BaseMapper<SqlItem> {
    @Select("SELECT a.* FROM loom_sql_item a, loom_sql_item b WHERE a.id = b.id AND a.tenant_key = #{tenantKey}")
    List<SqlItem> selfJoin(String tenantKey);
}
