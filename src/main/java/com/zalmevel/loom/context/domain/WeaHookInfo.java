/*
 * Serializable description of one hookable service: module name and its label id, app and service
 * names, a unique code, owner, description and its label id, and the class paths of its request
 * and response types. Lombok supplies accessors, a no-arg constructor and an all-args constructor
 * in field order. equals, hashCode and toString are written by hand. Identity covers seven string
 * fields, so entries differing only in label ids or serviceName compare equal and collide in
 * hash-based sets.
 */
package com.zalmevel.loom.context.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Objects;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WeaHookInfo implements Serializable {

    /**
     * 模块名称的国际化ID
     */
    private int moduleNameLabelId;
    /**
     * 模块名称
     */
    private String moduleName;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 服务名称
     */
    private String serviceName;
    /**
     * 服务唯一标识
     */
    private String code;
    /**
     * 服务所有者
     */
    private String owner;
    /**
     * 服务描述
     */
    private String desc;
    /**
     * 服务描述的国际化ID
     */
    private long descLabelId;
    /**
     * 服务request类
     */
    private String requestClassPath;
    /**
     * 返回值类的class路径
     */
    private String responseClassPath;

    // label ids and serviceName are not part of the identity
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass check means a subclass instance never equals a plain WeaHookInfo, even when
        // the fields match.
        if (o != null && getClass() == o.getClass()) {
            WeaHookInfo that = (WeaHookInfo) o;
            return Objects.equals(moduleName, that.moduleName) && Objects.equals(appName, that.appName)
                    && Objects.equals(code, that.code) && Objects.equals(owner, that.owner)
                    && Objects.equals(desc, that.desc) && Objects.equals(requestClassPath, that.requestClassPath)
                    && Objects.equals(responseClassPath, that.responseClassPath);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal objects hash equally.
        return Objects.hash(moduleName, appName, code, owner, desc, requestClassPath, responseClassPath);
    }

    @Override
    public String toString() {
        // Includes serviceName and moduleNameLabelId, which equals ignores, so two equal objects
        // can print differently.
        return new StringBuilder().append("WeaHookInfo{moduleNameLabelId='").append(moduleNameLabelId).append('\'')
                .append("moduleName='").append(moduleName).append('\'').append(", appName='").append(appName)
                .append('\'').append(", serviceName='").append(serviceName).append('\'').append(", code='").append(code)
                .append('\'').append(", owner='").append(owner).append('\'').append(", desc='").append(desc)
                .append('\'').append(", requestClassPath='").append(requestClassPath).append('\'')
                .append(", responseClassPath='").append(responseClassPath).append('\'').append('}').toString();
    }

}
