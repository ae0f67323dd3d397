/*
 * Reads a MonitoringFactory from the JSON file named by args[0], checks it with the default Bean
 * Validation validator, builds a Jetty Server for an Environment named "example", then starts that
 * server and blocks on it.
 */
package br.com.galledor.umbrella.example;

import br.com.galledor.umbrella.core.setup.Environment;
import br.com.galledor.umbrella.monitoring.MonitoringFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;

import org.eclipse.jetty.server.Server;

/**
 * Starts the monitoring server described by the JSON config file named by the first argument.
 */
public final class MonitoringExample {

  private MonitoringExample() {
  }

  public static void main(final String[] args) throws Exception {
    final MonitoringFactory monitoring = new ObjectMapper().readValue(new File(args[0]), MonitoringFactory.class);
    final Set<ConstraintViolation<MonitoringFactory>> violations =
        Validation.buildDefaultValidatorFactory().getValidator().validate(monitoring);
    // Any violation prints its property path and message to standard error and exits with status
    // 1, so an invalid config never reaches build.
    if (!violations.isEmpty()) {
      violations.forEach(violation -> System.err.println(violation.getPropertyPath() + " " + violation.getMessage()));
      System.exit(1);
    }
    final Server server = monitoring.build(new Environment("example"));
    server.start();
    System.out.println("Monitoring " + monitoring + " listening at " + server.getURI());
    // join blocks main until the server stops, which keeps the process alive.
    server.join();
  }
}
