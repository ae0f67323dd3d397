/*
 * Checks the Avro helper: binary, JSON and container-file encodings each give back records equal
 * to the originals, schemas load from the classpath or fail with an AvroRuntimeException, and
 * dotted paths read nested fields. Records are built in memory from the user.avsc schema, a user
 * whose address field is a nested record.
 */
package br.com.galledor.umbrella.support.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvroTest {

    private static final Schema SCHEMA = Avro.loadSchema("user.avsc");
    private static final String ANN_JSON = "{\"name\":\"ann\",\"address\":{\"city\":\"Rio\"}}";

    private static GenericRecord user(String name, String city) {
        // The nested record must be built from the address field's own schema, not from the
        // top-level one.
        GenericRecord address = new GenericData.Record(SCHEMA.getField("address").schema());
        address.put("city", city);
        GenericRecord user = new GenericData.Record(SCHEMA);
        user.put("name", name);
        user.put("address", address);
        return user;
    }

    private final GenericRecord ann = user("ann", "Rio");
    /**
     * Two records, so the list encodings are checked for both order and count.
     */
    private final List<GenericRecord> both = List.of(ann, user("bob", "Lima"));

    @Test
    void schemasLoadFromTheClasspathOrFailWithTheirText() {
        // A leading slash or none finds the same resource.
        assertEquals(SCHEMA, Avro.loadSchema("/user.avsc"));
        assertThrows(AvroRuntimeException.class, () -> Avro.loadSchema("missing.avsc"));
        // The error for malformed schema text carries that text in its message.
        AvroRuntimeException malformed = assertThrows(AvroRuntimeException.class, () -> Avro.createSchema("{\"type\":"));
        assertTrue(malformed.getMessage().contains("{\"type\":"));
    }

    @Test
    void binaryGivesBackTheRecords() throws Exception {
        assertEquals(ann, Avro.deserialize(new GenericDatumReader<>(SCHEMA), Avro.serialize(ann)));
        assertEquals(ann, Avro.binaryToAvro(SCHEMA, Avro.avroToBinary(ann)));
        assertEquals(both, Avro.binaryToAvros(SCHEMA, Avro.avrosToBinary(SCHEMA, both)));
        // An empty byte array decodes to an empty list.
        assertTrue(Avro.binaryToAvros(SCHEMA, new byte[0]).isEmpty());
    }

    @Test
    void jsonGivesBackTheRecords() throws Exception {
        // The JSON is compared as a string, so field order and spacing must match exactly.
        assertEquals(ANN_JSON, Avro.deserializeToJson(SCHEMA, Avro.serializeFromJson(SCHEMA, ANN_JSON)));
        assertEquals(ANN_JSON, Avro.avroToJson(ann));
        assertEquals(ann, Avro.jsonToAvro(SCHEMA, ANN_JSON));
        assertEquals(both, Avro.jsonToAvros(SCHEMA, Avro.avrosToJson(SCHEMA, both)));
    }

    @Test
    void containerFileGivesBackTheRecordsAndNoRecordsLeaveItAlone(@TempDir Path dir) throws Exception {
        File file = dir.resolve("users.avro").toFile();
        Avro.serializeToDisk(file, SCHEMA, both.toArray(new GenericRecord[0]));
        List<GenericRecord> read = Avro.deserializeFromDisk(file, SCHEMA);
        assertEquals(both, read);
        // The list read back is unmodifiable.
        assertThrows(UnsupportedOperationException.class, () -> read.add(ann));

        Files.writeString(file.toPath(), "kept");
        // Writing with no records leaves an existing file's content as it was.
        Avro.serializeToDisk(file, SCHEMA);
        assertEquals("kept", Files.readString(file.toPath()));
    }

    @Test
    void readFollowsThePath() {
        assertEquals("Rio", Avro.read(ann, "address.city", String.class));
        // A field that is absent on the path reads as null, while a value of the wrong target type
        // throws ClassCastException.
        assertNull(Avro.read(ann, "address.zip", Object.class));
        assertThrows(ClassCastException.class, () -> Avro.read(ann, "name", Integer.class));
    }
}
