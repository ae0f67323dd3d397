package br.com.galledor.umbrella.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class Application {

  private Application() {
  }

  /**
   * Reads the classpath resource bannerFilename as UTF-8 text and hands it to onSuccess. When the
   * resource is absent or can't be read, the error goes to onError instead.
   */
  public static void printBanner(final String bannerFilename, final Consumer<String> onSuccess,
      final Consumer<Throwable> onError) {
    final String banner;
    try (final InputStream stream =
        Application.class.getClassLoader().getResourceAsStream(bannerFilename)) {
      if (stream == null) {
        throw new FileNotFoundException(bannerFilename);
      }
      banner = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (final IOException ioException) {
      onError.accept(ioException);
      return;
    }
    onSuccess.accept(banner);
  }
}
