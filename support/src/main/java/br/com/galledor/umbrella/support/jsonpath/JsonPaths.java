/*
 * Wraps Jayway JsonPath with two cached parse contexts: one built from the library's default
 * configuration and one backed by Jackson JSON and mapping providers. The enum singleton builds
 * both once, when it is first used. parse and jacksonParse delegate to the cached contexts, and
 * newParseContext returns fresh contexts that are not cached.
 */
package br.com.galledor.umbrella.support.jsonpath;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ParseContext;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

public class JsonPaths {

    private JsonPaths() {
    }

    /**
     * The JVM initializes enum constants once, so both contexts are built a single time and then
     * shared.
     */
    public enum ParseContextSingleton {

        INSTANCE;

        private final ParseContext parseContext;
        private final ParseContext jacksonParseContext;

        ParseContextSingleton() {
            this.parseContext = newParseContext();
            // Documents parsed through this context are read and mapped through Jackson.
            this.jacksonParseContext = newParseContext(Configuration.builder()
                    .jsonProvider(new JacksonJsonProvider())
                    .mappingProvider(new JacksonMappingProvider())
                    .build());
        }

        public ParseContext getParseContext() {
            return parseContext;
        }

        public ParseContext getJacksonParseContext() {
            return jacksonParseContext;
        }
    }

    /**
     * Each call returns a new context and does not touch the singleton.
     */
    public static ParseContext newParseContext() {
        return JsonPath.using(Configuration.defaultConfiguration());
    }

    public static ParseContext newParseContext(Configuration configuration) {
        return JsonPath.using(configuration);
    }

    public static DocumentContext parse(String json) {
        return ParseContextSingleton.INSTANCE.getParseContext().parse(json);
    }

    public static DocumentContext jacksonParse(String json) {
        return ParseContextSingleton.INSTANCE.getJacksonParseContext().parse(json);
    }
}
