package org.talnolin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Component scanning starts from package org.talnolin and covers its subpackages.
 */
@SpringBootApplication
public class KieaKsfc03Application {
	
	 public static void main(String[] args) throws Exception {
		SpringApplication sa = new SpringApplication(KieaKsfc03Application.class);
		sa.run(args);
    }

}
