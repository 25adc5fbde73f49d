/*
 * Starts the files service as a Spring Boot application, scanning for components from this package
 * down.
 */
package inc.yukawa.chain.modules.files.service;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FilesModuleApp {
    public static void main(String[] args) {
        SpringApplication.run(FilesModuleApp.class, args);
    }
}
