/*
 * Jackson uses this interface as the polymorphic monitoring config, picking JavamelodyMonitoring
 * or DefaultMonitoring by the "type" property and falling back to DefaultMonitoring when it is
 * missing. Implementations build a Jetty Server and configure the Environment.
 */
package br.com.galledor.umbrella.monitoring;

import br.com.galledor.umbrella.core.setup.Environment;
import br.com.galledor.umbrella.support.jackson.Discoverable;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.eclipse.jetty.server.Server;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type",
    defaultImpl = DefaultMonitoring.class
)
@JsonSubTypes({@JsonSubTypes.Type(JavamelodyMonitoring.class), @JsonSubTypes.Type(DefaultMonitoring.class)})
public interface MonitoringFactory extends Discoverable {

  Server build(final Environment environment);

  void configure(final Environment environment);

}
