/*
 * Static helpers that load Avro schemas and convert generic Avro records between objects, the raw
 * binary encoding, Avro's JSON encoding and container files on disk. Each public conversion builds
 * an encoder or decoder from the Avro factories and passes it to the private readAvroRecord and
 * writeAvroRecord helpers, which create a new generic datum reader or writer on every call. No
 * state is shared between calls. The serialize and deserialize wrappers turn IOException into
 * AvroRuntimeException, while the lower-level methods let it propagate. read walks nested records
 * by a dotted path.
 */
package br.com.galledor.umbrella.support.avro;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;

public final class Avro {

    private Avro() {
    }

    public static InputStream getResourceAsStream(String resourceName) {
        // A null name fails fast with NullPointerException. If the lookup finds nothing and the
        // name has a leading slash, it is retried without the slash, because ClassLoader lookups
        // take paths without one: "/schemas/a.avsc" is retried as "schemas/a.avsc". If neither
        // lookup finds the resource, the result is null.
        InputStream result = getResourceAsStreamInternal(Objects.requireNonNull(resourceName));
        return result == null && resourceName.startsWith("/") ? getResourceAsStreamInternal(resourceName.substring(1)) : result;
    }

    private static InputStream getResourceAsStreamInternal(String resourceName) {
        ClassLoader classLoader = Avro.class.getClassLoader();
        return classLoader.getResourceAsStream(resourceName);
    }

    public static Schema loadSchema(String resourceName) {
        // A missing resource makes getResourceAsStream return null, and that null is passed
        // straight to createSchema.
        return createSchema(getResourceAsStream(resourceName));
    }

    public static Schema createSchema(String input) {
        // Each overload uses a new Schema.Parser, so named types from earlier parses are not
        // remembered. Any failure is wrapped in AvroRuntimeException, with the input text in the
        // message.
        try {
            return new Schema.Parser().parse(input);
        } catch (Exception e) {
            throw new AvroRuntimeException("Could not create schema instance to the input: " + input, e);
        }
    }

    public static Schema createSchema(InputStream stream) {
        try {
            return new Schema.Parser().parse(stream);
        } catch (Exception e) {
            throw new AvroRuntimeException("Could not create schema instance to the input stream", e);
        }
    }

    public static Schema createSchema(File file) {
        try {
            return new Schema.Parser().parse(file);
        } catch (Exception e) {
            throw new AvroRuntimeException("Could not create schema instance to the file: " + file, e);
        }
    }

    /**
     * The container's own schema drives the encoding. The bytes carry no schema, so a reader must
     * be given the same or a compatible one.
     */
    public static <T extends GenericContainer> byte[] serialize(T genericContainer) {
        try {
            return avroToBinary(genericContainer);
        } catch (IOException e) {
            throw new AvroRuntimeException("Couldn't serialize avro message.", e);
        }
    }

    /**
     * The caller's reader decides the schema and the result type.
     */
    public static <T extends DatumReader<R>, R extends GenericContainer> R deserialize(T reader, byte[] avro) {
        try {
            Decoder decoder = DecoderFactory.get().binaryDecoder(avro, null);
            return readAvroRecord(decoder, reader);
        } catch (IOException e) {
            throw new AvroRuntimeException("Couldn't deserialize avro message.", e);
        }
    }

    /**
     * jsonMessage must follow Avro's JSON encoding of messageSchema. It is decoded into a record
     * and then re-encoded as binary.
     */
    public static byte[] serializeFromJson(Schema messageSchema, String jsonMessage) {
        try {
            GenericContainer genericContainer = jsonToAvro(messageSchema, jsonMessage);
            return avroToBinary(genericContainer);
        } catch (IOException e) {
            throw new AvroRuntimeException("Couldn't serialize avro message.", e);
        }
    }

    /**
     * The record is decoded with messageSchema and written as JSON with that same schema.
     */
    public static String deserializeToJson(Schema messageSchema, byte[] avroMessage) {
        try {
            GenericContainer genericContainer = binaryToAvro(messageSchema, avroMessage);
            return avroToJson(genericContainer);
        } catch (IOException e) {
            throw new AvroRuntimeException("Couldn't deserialize avro message.", e);
        }
    }

    @SafeVarargs
    public static <T extends GenericRecord> void serializeToDisk(File out,
                                                                 Schema schema,
                                                                 T... records) throws IOException {
        // With no records, nothing is created or opened at out.
        if (records.length > 0) {
            DatumWriter<T> datumWriter = new GenericDatumWriter<>(schema);
            // Closing the writer in try-with-resources flushes the last block, so the file is
            // complete once the method returns.
            try (DataFileWriter<T> dataFileWriter = new DataFileWriter<>(datumWriter)) {
                dataFileWriter.create(schema, out);
                for (T record : records) {
                    dataFileWriter.append(record);
                }
            }
        }
    }

    public static <T extends GenericRecord> List<T> deserializeFromDisk(File source,
                                                                        Schema schema) throws IOException {
        // The given schema is the reader schema. The writer schema comes from the file header, and
        // the two are resolved against each other.
        DatumReader<T> datumReader = new GenericDatumReader<>(schema);
        try (DataFileReader<T> dataFileReader = new DataFileReader<>(source, datumReader)) {
            List<T> records = new ArrayList<>();
            while (dataFileReader.hasNext()) {
                records.add(dataFileReader.next());
            }
            // A file with no records gives an empty list. Callers get an unmodifiable copy.
            return Collections.unmodifiableList(new ArrayList<>(records));
        }
    }

    /***
     * Follows a dot-separated path of field names through nested records
     * and returns the value found at its end, or null if any step is missing.
     */
    public static <T> T read(GenericRecord genericRecord, String breadcrumb, Class<T> targetClass) {
        Object object = null;
        // The path is split on literal dots, so "address.city" becomes the keys "address" and
        // "city".
        String[] keys = breadcrumb.split("\\.");
        GenericRecord currentGenericRecord = genericRecord;
        for (String key : keys) {
            object = currentGenericRecord != null ? currentGenericRecord.get(key) : null;
            if (object == null) {
                return null;
            }
            // Once a non-record value is reached, the current record becomes null, so any further
            // key returns null. For "name.first" where name holds a string, the second step
            // returns null.
            if (object instanceof GenericRecord) {
                currentGenericRecord = (GenericRecord) object;
            } else {
                currentGenericRecord = null;
            }
        }
        // A path made only of dots, such as ".", splits into no keys, so the loop never runs and
        // object stays null.
        if (object == null) {
            return null;
        }
        // The stored runtime class must be assignable to targetClass. If the record holds a Utf8,
        // asking for String.class throws ClassCastException.
        if (targetClass.isAssignableFrom(object.getClass())) {
            return targetClass.cast(object);
        } else {
            throw new ClassCastException(String.format("Cannot cast \"%s\" to \"%s\"",
                    object.getClass().getName(),
                    targetClass.getName()));
        }
    }

    public static <T extends GenericContainer> byte[] avroToBinary(T avro) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The binary encoder buffers its output. writeAvroRecord flushes it, which puts the
            // bytes into out before toByteArray is called.
            Encoder encoder = EncoderFactory.get().binaryEncoder(out, null);
            writeAvroRecord(encoder, avro);
            return out.toByteArray();
        }
    }

    public static <T extends GenericContainer> byte[] avrosToBinary(Schema schema,
                                                                    List<T> avros) throws IOException {
        // The records are written back to back, with no count or separator. binaryToAvros reads
        // them back until the input runs out.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Encoder encoder = EncoderFactory.get().binaryEncoder(out, null);
            writeAvroRecords(schema, encoder, avros);
            return out.toByteArray();
        }
    }

    public static <T extends GenericContainer> T binaryToAvro(Schema schema,
                                                              byte[] bytes) throws IOException {
        // Exactly one record is decoded, and any bytes after it are ignored.
        Decoder decoder = DecoderFactory.get().binaryDecoder(bytes, null);
        return readAvroRecord(schema, decoder);
    }

    public static <T extends GenericContainer> List<T> binaryToAvros(Schema schema,
                                                                     byte[] bytes) throws IOException {
        Decoder decoder = DecoderFactory.get().binaryDecoder(bytes,null);
        return readAvroRecords(schema, decoder);
    }

    public static <T extends GenericContainer> String avroToJson(T avro) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The JSON encoder needs the schema up front, and the output is decoded as UTF-8.
            Encoder encoder = EncoderFactory.get().jsonEncoder(avro.getSchema(), out);
            writeAvroRecord(encoder, avro);
            return out.toString("UTF-8");
        }
    }

    public static <T extends GenericContainer> String avrosToJson(Schema schema,
                                                                  List<T> avros) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Every record is encoded with the given schema, not with each record's own schema.
            Encoder encoder = EncoderFactory.get().jsonEncoder(schema, out);
            writeAvroRecords(schema, encoder, avros);
            return out.toString("UTF-8");
        }
    }

    public static <T extends GenericContainer> T jsonToAvro(Schema schema,
                                                            String json) throws IOException {
        // The JSON must follow Avro's JSON encoding, where a non-null union value is wrapped as an
        // object keyed by its branch type.
        Decoder decoder = DecoderFactory.get().jsonDecoder(schema, json);
        return readAvroRecord(schema, decoder);
    }

    public static <T extends GenericContainer> List<T> jsonToAvros(Schema schema,
                                                                   String json) throws IOException {
        Decoder decoder = DecoderFactory.get().jsonDecoder(schema, json);
        return readAvroRecords(schema, decoder);
    }

    private static <T extends GenericContainer> void writeAvroRecords(Schema schema,
                                                                      Encoder encoder,
                                                                      List<T> records) throws IOException {
        // A single writer built from the shared schema serves every record in the list.
        DatumWriter<T> datumWriter = new GenericDatumWriter<>(schema);
        for (T record : records) {
            writeAvroRecord(encoder, datumWriter, record);
        }
    }

    private static <T extends GenericContainer> void writeAvroRecord(Encoder encoder,
                                                                     T record) throws IOException {
        // The writer is built from the record's own schema, so callers need not pass one.
        DatumWriter<T> datumWriter = new GenericDatumWriter<>(record.getSchema());
        writeAvroRecord(encoder, datumWriter, record);
    }

    private static <T extends GenericContainer> void writeAvroRecord(Encoder encoder,
                                                                     DatumWriter<T> datumWriter,
                                                                     T record) throws IOException {
        datumWriter.write(record, encoder);
        // Flushing after each record pushes the buffered bytes to the underlying stream before the
        // caller reads it.
        encoder.flush();
    }

    /***
     * Reads records until the decoder runs out of input.
     */
    private static <T extends GenericContainer> List<T> readAvroRecords(Schema schema,
                                                                        Decoder decoder) throws IOException {
        // The loop ends only when the decoder throws EOFException. Empty input gives an empty
        // list, and any other IOException propagates.
        DatumReader<T> datumReader = new GenericDatumReader<>(schema);
        List<T> records = new ArrayList<>();
        try {
            while (true) {
                records.add(readAvroRecord(decoder, datumReader));
            }
        } catch (EOFException eofe) {
            // end of input reached.
        }
        return records;
    }

    private static <T extends GenericContainer> T readAvroRecord(Schema schema,
                                                                 Decoder decoder) throws IOException {
        DatumReader<T> datumReader = new GenericDatumReader<>(schema);
        return readAvroRecord(decoder, datumReader);
    }

    private static <T extends GenericContainer> T readAvroRecord(Decoder decoder,
                                                                 DatumReader<T> datumReader) throws IOException {
        // A null reuse argument makes the reader allocate a new record on each call, so returned
        // records are never shared.
        return datumReader.read(null, decoder);
    }
}
