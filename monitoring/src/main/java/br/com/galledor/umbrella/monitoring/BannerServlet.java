/*
 * Serves a plain-text banner over GET with caching turned off. The file name comes from the
 * bannerFilename parameter, or banner.txt when that is absent or blank. Names that normalize to an
 * absolute path, a rooted path or one climbing above the base get 400. Otherwise
 * Application.printBanner is handed two callbacks: one writes the content with 200, or 500 if the
 * writer fails; the other sets 501.
 */
package br.com.galledor.umbrella.monitoring;

import br.com.galledor.umbrella.core.Application;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Consumer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BannerServlet extends HttpServlet {

  private static final long serialVersionUID = 1437821532331164364L;

  private static final String CONTENT_TYPE = "text/plain";
  private static final String CACHE_CONTROL = "Cache-Control";
  private static final String NO_CACHE = "must-revalidate,no-cache,no-store";

  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
      throws ServletException, IOException {
    resp.setHeader(CACHE_CONTROL, NO_CACHE);
    resp.setContentType(CONTENT_TYPE);

    final String bannerFilename =
        Optional.ofNullable(req.getParameter("bannerFilename"))
            .filter(filename -> !filename.trim().isEmpty())
            .orElse("banner.txt");

    // "a/../b.txt" normalizes to "b.txt" and passes, while "../x.txt" stays "../x.txt" and is
    // rejected.
    if (!isRelativeWithinBase(bannerFilename)) {
      resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    final Consumer<String> writeOnSuccess = bannerContent -> {
      try (final PrintWriter writer = resp.getWriter()) {
        // The status is set before the body is written because it cannot change once the response
        // is committed.
        resp.setStatus(HttpServletResponse.SC_OK);
        writer.println(bannerContent);
      } catch (final IOException ioException) {
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    };

    final Consumer<Throwable> writeOnError =
        error -> resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);

    Application.printBanner(bannerFilename, writeOnSuccess, writeOnError);
  }

  private static boolean isRelativeWithinBase(final String filename) {
    try {
      final Path path = Paths.get(filename).normalize();
      // The root check also catches paths that are not absolute but still carry a root, such as
      // Windows drive-relative "C:x".
      return !path.isAbsolute() && path.getRoot() == null && !path.startsWith("..");
    } catch (final InvalidPathException invalidPathException) {
      // Names the platform cannot parse as a path, such as ones holding a NUL character, are
      // rejected instead of throwing.
      return false;
    }
  }
}
