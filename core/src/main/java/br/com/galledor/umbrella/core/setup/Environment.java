/*
 * Holds a name plus one MetricRegistry and one HealthCheckRegistry per instance, and the getters
 * return those same objects, so whatever callers register stays visible to anything later built
 * from this Environment.
 */
package br.com.galledor.umbrella.core.setup;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;

/**
 * The running application's name with its own metric and health check registries.
 */
public class Environment {

  private final String name;
  /**
   * Created with the instance and never replaced.
   */
  private final MetricRegistry metrics = new MetricRegistry();
  private final HealthCheckRegistry healthChecks = new HealthCheckRegistry();

  public Environment(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public MetricRegistry metrics() {
    return metrics;
  }

  public HealthCheckRegistry healthChecks() {
    return healthChecks;
  }
}
