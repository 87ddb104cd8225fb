package com.zalmevel;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The host of the tests: a Spring Boot app scanning com.zalmevel, as a real host does.
 */
@SpringBootApplication(scanBasePackages = "com.zalmevel")
public class TestApplication {
}
