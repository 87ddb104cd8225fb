/*
 * A row of table loom_sql_item with an auto-increment id. Lombok @Data adds getters and setters,
 * and MyBatis-Plus maps tenantKey to the column tenant_key that SqlItemCaller filters on.
 */
package com.zalmevel.seconddev.sql;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

@Data
@TableName("loom_sql_item")
public class SqlItem {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String name;
    private String tenantKey;
}
