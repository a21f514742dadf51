/*
 * Starts a Spring Boot application from the command-line arguments; the class declares no beans,
 * so its work comes from auto-configuration and the passed properties.
 */
package br.ufsc.bridge.pec.database;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Aplica o changelog do Liquibase (db/changelog/db.changelog-master.yaml) ao datasource e aos
 * contextos recebidos nos argumentos (--spring.datasource.*, --spring.liquibase.contexts).
 */
@SpringBootApplication
public class DatabaseApplication {

    public static void main(final String[] args) {
        SpringApplication.run(DatabaseApplication.class, args);
    }
}
