package com.zalmevel.loom.context.ast;

import cn.hutool.core.map.CaseInsensitiveMap;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;

/**
 * Parses SQL text with Calcite and flattens a WHERE-style condition tree into per-column entries.
 */
public class SqlAst {
    private static SqlParser.Config defaultConfig = SqlParser.config();

    public static SqlNode parseSql(String sql, SqlParser.Config config) throws SqlParseException {
        return SqlParser.create(sql, config).parseQuery();
    }

    public static SqlNode parseSql(String sql) throws SqlParseException {
        return parseSql(sql,defaultConfig);
    }


    /**
     * Walks a condition tree such as "a = 1 AND b > 2" into {"a": {operator "=", value "1"}, "b":
     * {...}}. Keys are the identifier parts joined with ",", so "t.a" becomes "t,a". Keys are
     * case-insensitive, so a later entry for the same column replaces an earlier one. A call of
     * one operand, such as "a IS NULL", compares no value and gives no entry.
     */
    public static Map<String, Map<String, Object>> splitConditionToList(SqlBasicCall conditionNode) {
        Map<String, Map<String, Object>> res = new CaseInsensitiveMap<>();
        List<SqlNode> operandList = conditionNode.getOperandList();
        if (operandList.size() < 2) {
            return res;
        }
        SqlNode leftNode = operandList.get(0);
        SqlNode rightNode = operandList.get(1);
        if (leftNode instanceof SqlBasicCall) {
            // A call comparing two identifiers is skipped; its right sibling is still visited.
            if (((SqlBasicCall) leftNode).operandCount() > 1 && ((SqlBasicCall) leftNode).getOperandList().get(0) instanceof SqlIdentifier && ((SqlBasicCall) leftNode).getOperandList().get(1) instanceof SqlIdentifier) {
                //a = b 函数不做解析
            } else {
                res.putAll(splitConditionToList((SqlBasicCall) leftNode));
            }
            // The right side is only visited when the left side is itself a call.
            if (rightNode instanceof SqlBasicCall) {
                res.putAll(splitConditionToList((SqlBasicCall) rightNode));
            }
        } else if (leftNode instanceof SqlIdentifier) {
            Map<String, Object> valueMap = Maps.newHashMap();
            valueMap.put("operator",conditionNode.getOperator().getName());
            // The value is the right operand's SQL text, not an evaluated value.
            valueMap.put("value",conditionNode.getOperandList().get(1).toString());
            valueMap.put("names",((SqlIdentifier) leftNode).names);
            res.put(Joiner.on(",").join(((SqlIdentifier) leftNode).names), valueMap);
        }
        return res;
    }

    public static void main(String[] args) {

    }
}
