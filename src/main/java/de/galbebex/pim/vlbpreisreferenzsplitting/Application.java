/*
 * Starts the Spring Boot context, whose component scanning picks up the function bean and the AWS
 * client configuration.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
