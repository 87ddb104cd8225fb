package com.zalmevel.loom.core.util;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * File lookups of the dev lib dir.
 */
public class FileUtil {

    /**
     * The files directly inside dir whose names end with ends, sorted by name; empty when dir is
     * missing or not a folder.
     */
    public static List<File> scanFileListByEnds(String dir, String ends) {
        File[] files = new File(dir).listFiles(file -> file.isFile() && file.getName().endsWith(ends));
        if (files == null) {
            return Lists.newArrayList();
        }
        return Arrays.stream(files).sorted().collect(Collectors.toList());
    }
}
