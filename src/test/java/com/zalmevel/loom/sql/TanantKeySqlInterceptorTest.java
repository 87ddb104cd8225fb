/*
 * Runs second-dev SQL through SqlItemCaller and checks which statements the tenant-key interceptor
 * lets through. Statements without a tenant key condition must fail with
 * LoomSqlInterceptorException as the most specific cause. Inserts, the annotated and white-listed
 * calls, and direct use of the host mapper all run. Some tests rename, insert or delete rows, so
 * other tenants' counts depend on test order, but no test here changes t1's rows.
 */
package com.zalmevel.loom.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmevel.TestApplication;
import com.zalmevel.loom.context.ast.SqlAst;
import com.zalmevel.loom.context.common.exception.LoomSqlInterceptorException;
import com.zalmevel.seconddev.sql.SqlItem;
import com.zalmevel.seconddev.sql.SqlItemCaller;
import com.zalmevel.seconddev.sql.SqlItemMapper;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlSelect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.NestedExceptionUtils;

/**
 * TanantKeySqlInterceptor, registered with the host's MyBatis-Plus as a bean of loom, on the SQL of
 * seconddev code (schema.sql: tenant t1 has two rows, t2 one, t3 one).
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class TanantKeySqlInterceptorTest {
    @Autowired
    private SqlItemCaller caller;
    @Autowired
    private SqlItemMapper mapper;

    /**
     * The exception reaching the test may be wrapped by Spring or MyBatis, so the most specific
     * cause is checked instead.
     */
    private static void refused(Executable call) {
        Throwable e = assertThrows(Exception.class, call);
        assertInstanceOf(LoomSqlInterceptorException.class, NestedExceptionUtils.getMostSpecificCause(e));
    }

    @Test
    void seconddevSqlNeedsTenantKeyExceptInsert() {
        assertEquals(2, caller.listByTenant("t1").size());
        assertEquals(1, caller.rename("t2", "c2"));
        assertEquals("c2", caller.listByTenant("t2").get(0).getName());
        SqlItem item = new SqlItem();
        item.setName("e");
        item.setTenantKey("t4");
        // The insert carries the tenant key only as a column value, yet it runs, and the generated
        // id is written back to the item.
        assertEquals(1, caller.add(item));
        assertNotNull(item.getId());

        // Neither a query without a tenant condition nor an update whose tenant key is null may
        // run.
        refused(() -> caller.listAll());
        refused(() -> caller.rename(null, "x"));
    }

    @Test
    void annotatedWhiteListedAndHostCallersAreNotChecked() {
        // The host mapper's count is computed live as the baseline, so earlier inserts and deletes
        // do not affect it.
        int all = mapper.selectList(null).size();
        assertEquals(all, caller.listAllUnchecked().size());
        assertEquals(all, caller.listAllWhiteListed().size());
    }

    @Test
    void tenantKeyIsFoundInDeleteOrderByAndBesideAJoinCondition() {
        assertEquals(2, caller.listByTenantOrdered("t1").size());
        assertEquals(2, caller.selfJoin("t1").size());
        // Deletes t3's single row, so running it a second time would return 0.
        assertEquals(1, caller.deleteByTenant("t3"));
        assertEquals(1, caller.listByTenantExcept("t1", "a").size());
    }

    @Test
    void aOneOperandConditionBesideTheTenantKeyIsWalked() throws Exception {
        // Parses the SQL directly, without a database, to check that the one-operand IS NULL
        // beside the tenant key does not hide tenant_key.
        SqlSelect select = (SqlSelect) SqlAst.parseSql("SELECT * FROM t WHERE name IS NULL AND tenant_key = 't1'");
        assertTrue(SqlAst.splitConditionToList((SqlBasicCall) select.getWhere()).containsKey("tenant_key"));
    }
}
