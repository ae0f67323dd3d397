/*
 * Assembles a standalone Jetty server that serves JavaMelody monitoring, the metrics and
 * health-check admin servlets and a banner servlet on its own port and context path. The context
 * path, port and shutdown grace period are Jackson-bound properties with defaults, and build reads
 * them when wiring the handlers. build calls configure first, then returns the server without
 * starting it.
 */
package br.com.galledor.umbrella.monitoring;

import br.com.galledor.umbrella.core.setup.Environment;
import br.com.galledor.umbrella.support.util.Duration;
import br.com.galledor.umbrella.validation.PortRange;

import com.codahale.metrics.servlets.AdminServlet;
import com.codahale.metrics.servlets.HealthCheckServlet;
import com.codahale.metrics.servlets.MetricsServlet;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.validation.constraints.NotEmpty;

import net.bull.javamelody.MonitoringFilter;
import net.bull.javamelody.Parameter;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Configuration of the monitoring.
 */
@JsonTypeName("javamelody")
public class JavamelodyMonitoring implements MonitoringFactory {

    @NotEmpty
    private String contextPath = "/";

    @PortRange
    private Integer port = 8081;

    /**
     * build converts this with toMilliseconds for the server stop timeout, so the default of 30
     * seconds becomes 30000 ms.
     */
    private Duration shutdownGracePeriod = Duration.seconds(30);

    @JsonProperty
    public String getContextPath() {
        return contextPath;
    }

    @JsonProperty
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    @JsonProperty
    public Integer getPort() {
        return port;
    }

    @JsonProperty
    public void setPort(Integer port) {
        this.port = port;
    }

    @JsonProperty
    public Duration getShutdownGracePeriod() {
        return shutdownGracePeriod;
    }

    @JsonProperty
    public void setShutdownGracePeriod(Duration shutdownGracePeriod) {
        this.shutdownGracePeriod = shutdownGracePeriod;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("contextPath", contextPath)
                .add("port", port)
                .add("shutdownGracePeriod", shutdownGracePeriod)
                .toString();
    }

    @Override
    public Server build(Environment environment) {
        // Runs before any handler is created; the configure body in this class is empty.
        configure(environment);
        // Only the application name comes from the environment; the storage directory, counters,
        // monitoring path and locale are fixed, and NO_DATABASE turns off database monitoring.
        final Map<Parameter, String> parameters = new HashMap<>();
        parameters.put(Parameter.APPLICATION_NAME, environment.getName());
        parameters.put(Parameter.STORAGE_DIRECTORY, "/tmp/javamelody");
        parameters.put(Parameter.DISPLAYED_COUNTERS, "http,error,log");
        parameters.put(Parameter.MONITORING_PATH, "/monitoring");
        parameters.put(Parameter.NO_DATABASE, "true");
        parameters.put(Parameter.LOCALE, "pt_BR");

        final MonitoringFilter monitoringFilter = new MonitoringFilter();
        monitoringFilter.setApplicationType("Standalone");

        final ContextHandlerCollection contexts = new ContextHandlerCollection();

        final FilterHolder filterHolder = new FilterHolder(monitoringFilter);
        // Each entry becomes a filter init parameter keyed by Parameter.getCode(), so the filter
        // receives these values when it is initialised.
        parameters.forEach((parameter, value) -> filterHolder.setInitParameter(parameter.getCode(), value));

        // Passing contexts as the parent registers this context in that collection, which routes
        // requests by context path.
        final ServletContextHandler context = new ServletContextHandler(contexts, contextPath, ServletContextHandler.SESSIONS);
        // These servlet-context attributes are how the admin servlet finds the environment's
        // metric and health-check registries.
        context.setAttribute(MetricsServlet.METRICS_REGISTRY, environment.metrics());
        context.setAttribute(HealthCheckServlet.HEALTH_CHECK_REGISTRY, environment.healthChecks());
        // The filter covers every path, but only for direct requests and includes, not forwards or
        // error dispatches.
        context.addFilter(filterHolder, "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));
        context.addServlet(AdminServlet.class, "/metrics/*");
        context.addServlet(BannerServlet.class, "/banner/*");

        final RequestLogHandler requestLogHandler = new RequestLogHandler();
        contexts.addHandler(requestLogHandler);

        final HandlerCollection handlers = new HandlerCollection();
        handlers.setHandlers(new Handler[]{ contexts });

        final Server server = new Server(port);
        server.setHandler(handlers);
        // Adds a JVM shutdown hook that stops the server; the stop waits at most the grace period
        // set on the next line.
        server.setStopAtShutdown(true);
        server.setStopTimeout(shutdownGracePeriod.toMilliseconds());
        return server;
    }

    @Override
    public void configure(Environment environment) {

    }
}
