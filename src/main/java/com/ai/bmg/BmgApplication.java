/*
 * Boots the Spring context, which scans this package and its subpackages for beans such as the
 * repository.
 */
package com.ai.bmg;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BmgApplication {

	public static void main(String[] args) {
		SpringApplication.run(BmgApplication.class, args);
	}
}
