package com.zalmevel.loom.core.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.zalmevel.common.distribution.genid.IdGenerator;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lombok generates getters and setters; for the boolean isDirectory field they are isDirectory()
 * and setDirectory().
 */
@Data
public class JarFileItem implements Serializable {
    /**
     * Written to JSON as a string because JavaScript numbers lose precision above 2^53.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    private String currentPath;

    private String parentPath;

    private String fileName;

    private String codeStr;

    private boolean isDirectory;

    private List<JarFileItem> children;

    /**
     * Each instance gets a newly generated id, and children starts empty so addChild can append at
     * once.
     */
    public JarFileItem(String currentPath, String fileName, boolean isDirectory) {
        this.id = IdGenerator.generate();
        this.currentPath = currentPath;
        this.fileName = fileName;
        this.isDirectory = isDirectory;
        this.children = new ArrayList<>();
    }

    public JarFileItem(String currentPath, String fileName, String codeStr, boolean isDirectory) {
        this.id = IdGenerator.generate();
        this.currentPath = currentPath;
        this.fileName = fileName;
        this.codeStr = codeStr;
        this.isDirectory = isDirectory;
        this.children = new ArrayList<>();
    }

    public void addChild(JarFileItem child) {
        children.add(child);
    }

}
