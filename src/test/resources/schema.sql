-- The table of the SQL interceptor tests (com.zalmevel.loom.sql), run by Spring Boot on the embedded H2.
CREATE TABLE loom_sql_item (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), tenant_key VARCHAR(32));
INSERT INTO loom_sql_item (name, tenant_key) VALUES ('a', 't1'), ('b', 't1'), ('c', 't2'), ('d', 't3');
