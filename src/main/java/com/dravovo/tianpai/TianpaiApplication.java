/*
 * Starts the Spring Boot application with asynchronous methods and scheduled tasks enabled.
 * DataSource auto-configuration is excluded, so no JDBC data source is built automatically from
 * properties.
 */
package com.dravovo.tianpai;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableAsync
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class})
@EnableScheduling
public class TianpaiApplication {

    public static void main(String[] args) {
        SpringApplication.run(TianpaiApplication.class, args);
    }

}
