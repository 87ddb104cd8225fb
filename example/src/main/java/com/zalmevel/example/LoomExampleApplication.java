package com.zalmevel.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An example host service: its component scan covers com.zalmevel, so it loads loom and the
 * seconddev classes (com.zalmevel.seconddev.*) of the jars in its lib folder.
 */
@SpringBootApplication(scanBasePackages = "com.zalmevel")
public class LoomExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(LoomExampleApplication.class, args);
    }
}
