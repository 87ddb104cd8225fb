/*
 * Serializable record of a hooked API entry: module, class, method, code and description strings
 * plus a creation timestamp. Lombok supplies accessors, a string form, a no-arg constructor and a
 * six-arg constructor. Equality and hashing are written by hand over the five strings, so entries
 * differing only in createTime match, for example in a HashSet.
 */
package com.zalmevel.loom.context.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

@ToString
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WeaHookApiInfo implements Serializable {

    /**
     * Takes every field except createTime, which stays null until the generated setter is called.
     */
    public WeaHookApiInfo(final String moduleName, final String clazzName, final String methodName,
                          final String codeStr, final String descStr) {
        this.moduleName = moduleName;
        this.clazzName = clazzName;
        this.methodName = methodName;
        this.codeStr = codeStr;
        this.descStr = descStr;
    }

    private String moduleName;
    private String clazzName;
    private String methodName;
    private String codeStr;
    private String descStr;
    private Timestamp createTime;

    // createTime is not part of the identity
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing with getClass rather than instanceof means a subclass instance never equals a
        // plain WeaHookApiInfo.
        if (o != null && getClass() == o.getClass()) {
            WeaHookApiInfo that = (WeaHookApiInfo) o;
            return Objects.equals(moduleName, that.moduleName) && Objects.equals(clazzName, that.clazzName)
                    && Objects.equals(methodName, that.methodName) && Objects.equals(codeStr, that.codeStr)
                    && Objects.equals(descStr, that.descStr);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five fields equals compares, so equal objects get equal hashes.
        return Objects.hash(moduleName, clazzName, methodName, codeStr, descStr);
    }
}
