/*
 * Checks three ways JsonPaths builds a parse context: the default, which throws
 * PathNotFoundException on an absent leaf; the Jackson one, which maps an object to a record; and
 * one from a given Configuration.
 */
package br.com.galledor.umbrella.support.jsonpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;

import org.junit.jupiter.api.Test;

class JsonPathsTest {

    private static final String JSON = "{\"item\":{\"name\":\"pen\",\"price\":2}}";

    record Item(String name, int price) {
    }

    @Test
    void parsesWithEachContext() {
        assertEquals(2, JsonPaths.parse(JSON).<Integer>read("$.item.price"));
        assertThrows(PathNotFoundException.class, () -> JsonPaths.parse(JSON).read("$.item.colour"));
        assertEquals(new Item("pen", 2), JsonPaths.jacksonParse(JSON).read("$.item", Item.class));
        // DEFAULT_PATH_LEAF_TO_NULL makes the absent colour leaf read as null.
        Configuration leafToNull = Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
        assertNull(JsonPaths.newParseContext(leafToNull).parse(JSON).read("$.item.colour"));
    }
}
