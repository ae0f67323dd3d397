/*
 * Tests MonitoringFactory from JSON: picking an implementation by "type" with its defaults,
 * durations written as text, validation of port and context path, and the HTTP endpoints of one
 * built server. start builds that server once from {"port":0,"contextPath":"/app"} with an
 * Environment holding one counter and one healthy check. Every HTTP test reaches the server
 * through base, and stop shuts it down after all tests.
 */
package br.com.galledor.umbrella.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galledor.umbrella.core.setup.Environment;

import com.codahale.metrics.health.HealthCheck;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// JavaMelody enables only the first MonitoringFilter of a JVM, so one server serves every test.
class MonitoringFactoryTest {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static Server server;
  private static String base;

  @BeforeAll
  static void start() throws Exception {
    final Environment environment = new Environment("umbrella-test");
    // Incremented once, so the metrics endpoint must later report a count of 1.
    environment.metrics().counter("test.requests").inc();
    environment.healthChecks().register("test.check", new HealthCheck() {
      @Override
      protected Result check() {
        return Result.healthy();
      }
    });
    // Port 0 makes the OS pick a free port; no validator runs here, so the value the validator
    // rejects still builds.
    server = read("{\"port\":0,\"contextPath\":\"/app\"}").build(environment);
    server.start();
    // The bound port is only known after start; base ends in a slash so that get paths such as
    // "monitoring" resolve under /app/.
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app/";
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static MonitoringFactory read(final String json) throws Exception {
    return MAPPER.readValue(json, MonitoringFactory.class);
  }

  /**
   * Each call uses a new HttpClient and appends path to base as it stands.
   */
  private static HttpResponse<String> get(final String path) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void typePicksTheImplementation() throws Exception {
    final JavamelodyMonitoring javamelody = (JavamelodyMonitoring) read(
        "{\"type\":\"javamelody\",\"contextPath\":\"/m\",\"port\":8081,\"shutdownGracePeriod\":\"10 seconds\"}");
    assertEquals(JavamelodyMonitoring.class, javamelody.getClass());
    assertEquals("/m", javamelody.getContextPath());
    assertEquals(8081, javamelody.getPort());
    assertEquals(10_000, javamelody.getShutdownGracePeriod().toMilliseconds());
    // A config with no "type" falls back to DefaultMonitoring, as does "type":"default".
    assertEquals(DefaultMonitoring.class, read("{\"port\":8081}").getClass());
    assertEquals(DefaultMonitoring.class, read("{\"type\":\"default\"}").getClass());
    // A config with no port gets a connector on 8081; this server is never started, so nothing is
    // bound.
    assertEquals(8081, ((ServerConnector) read("{}").build(new Environment("no-port")).getConnectors()[0]).getPort());
  }

  @Test
  void durationIsWrittenAndReadAsText() throws Exception {
    // "5 minutes" is written back as the same text and reads as 300 000 ms, that is 5 × 60 000.
    final String json = MAPPER.writeValueAsString(read("{\"type\":\"javamelody\",\"shutdownGracePeriod\":\"5 minutes\"}"));
    assertTrue(json.contains("\"shutdownGracePeriod\":\"5 minutes\""), json);
    assertEquals(300_000, ((JavamelodyMonitoring) read(json)).getShutdownGracePeriod().toMilliseconds());
    // A count that is not a number, or a unit that TimeUnit lacks, makes Duration parsing fail,
    // and the mapper reports it as JsonMappingException.
    assertThrows(JsonMappingException.class, () -> read("{\"shutdownGracePeriod\":\"ten\"}"));
    assertThrows(JsonMappingException.class, () -> read("{\"shutdownGracePeriod\":\"10 fortnights\"}"));
  }

  @Test
  void validatorChecksContextPathAndPort() throws Exception {
    final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // Each bad config must give exactly one violation: the two port cases on "port", and the empty
    // context path, told apart by "80,", on "contextPath".
    for (final String bad : new String[] {"{\"port\":0}", "{\"port\":70000}", "{\"port\":80,\"contextPath\":\"\"}"}) {
      final Set<String> paths = validator.validate(read(bad)).stream()
          .map(violation -> violation.getPropertyPath().toString()).collect(Collectors.toSet());
      assertEquals(Set.of(bad.contains("80,") ? "contextPath" : "port"), paths, bad);
    }
    // 65535 is the top of the valid range.
    assertTrue(validator.validate(read("{\"port\":65535}")).isEmpty());
  }

  @Test
  void serverServesTheReportAndTheEnvironmentsMetrics() throws Exception {
    final HttpResponse<String> report = get("monitoring");
    assertEquals(200, report.statusCode());
    // The report page names the Environment passed to build.
    assertTrue(report.body().contains("umbrella-test"));
    assertEquals(200, get("metrics/").statusCode());
    // The counter incremented once in start appears with count 1 in the metrics JSON.
    assertTrue(get("metrics/metrics").body().contains("\"test.requests\":{\"count\":1}"));
    final HttpResponse<String> health = get("metrics/healthcheck");
    assertEquals(200, health.statusCode());
    assertTrue(health.body().contains("test.check"));
    assertEquals("pong", get("metrics/ping").body().trim());
  }

  @Test
  void bannerServesClasspathTextOnly() throws Exception {
    // With no parameter the default banner resource is served, whose text is "umbrella".
    final HttpResponse<String> banner = get("banner/");
    assertEquals(200, banner.statusCode());
    assertEquals("umbrella", banner.body().trim());
    assertEquals("another banner", get("banner/?bannerFilename=other-banner.txt").body().trim());
    // A name containing ../ or starting with / is answered with 400.
    assertEquals(400, get("banner/?bannerFilename=../x").statusCode());
    assertEquals(400, get("banner/?bannerFilename=/etc/hostname").statusCode());
    // A plain name that has no classpath resource gets 501 and an empty body.
    final HttpResponse<String> missing = get("banner/?bannerFilename=missing.txt");
    assertEquals(501, missing.statusCode());
    assertEquals("", missing.body());
  }
}
