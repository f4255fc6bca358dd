package cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.avro.Protocol;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;

/**
 * The Avro protocol of the wire format and pools of its writers and readers. A "docs" record
 * carries a batch: its schema name, doc_set (one separately encoded "doc" record per row),
 * doc_desc (column name to type tag) and user_desc. A "doc" record holds one row: for each type
 * tag a map from column name to value, or null when the row has no column of that type.
 */
public class REAvroProtocols {

    private static final String DOCS = "docs";
    private static final String DOC = "doc";

    /**
     * Both records live in one protocol, because doc_s and doc_a nest doc records in a doc.
     */
    private static final String PROTOCOL = "{\"protocol\":\"REExchange\",\"types\":["
            + "{\"type\":\"record\",\"name\":\"doc\",\"fields\":["
            + docField("boolean") + "," + docField("int") + "," + docField("long") + ","
            + docField("float") + "," + docField("double") + "," + docField("bytes") + ","
            + docField("string") + "," + docField("doc") + "]},"
            + "{\"type\":\"record\",\"name\":\"docs\",\"fields\":["
            + "{\"name\":\"doc_schema_name\",\"type\":\"string\"},"
            + "{\"name\":\"doc_set\",\"type\":{\"type\":\"array\",\"items\":\"bytes\"}},"
            + "{\"name\":\"doc_desc\",\"type\":{\"type\":\"map\",\"values\":\"string\"}},"
            + "{\"name\":\"user_desc\",\"type\":[{\"type\":\"map\",\"values\":\"string\"},\"null\"]}"
            + "]}],\"messages\":{}}";

    private static final Protocol DEFAULT_PROTOCOL = Protocol.parse(PROTOCOL);

    /**
     * The fields type_s and type_a: a union of a map of single values, or of arrays, and null.
     */
    private static String docField(String type) {
        return "{\"name\":\"" + type + "_s\",\"type\":[{\"type\":\"map\",\"values\":\"" + type + "\"},\"null\"]},"
                + "{\"name\":\"" + type + "_a\",\"type\":[{\"type\":\"map\",\"values\":"
                + "{\"type\":\"array\",\"items\":\"" + type + "\"}},\"null\"]}";
    }

    public static String getDefaultDocsProtocolString() {
        return PROTOCOL;
    }

    public static String getDefaultDocsProtocolName() {
        return DOCS;
    }

    public static String getDefaultDocProtocolString() {
        return PROTOCOL;
    }

    public static String getDefaultDocProtocolName() {
        return DOC;
    }

    public static String getSchemaNameField() {
        return "doc_schema_name";
    }

    public static String getDocSetField() {
        return "doc_set";
    }

    public static String getDocDescField() {
        return "doc_desc";
    }

    public static String getUserDescField() {
        return "user_desc";
    }

    /**
     * Writers are not thread safe, so each pair is used by one borrower until it is returned.
     */
    public static class EncoderPool {

        public static class EncoderPair {

            public final Schema schema;
            public final DatumWriter<GenericRecord> writer;

            EncoderPair(String name) {
                this.schema = DEFAULT_PROTOCOL.getType(name);
                this.writer = new GenericDatumWriter<>(schema);
            }
        }

        private final Queue<EncoderPair> docsPairs = new ConcurrentLinkedQueue<>();
        private final Queue<EncoderPair> docPairs = new ConcurrentLinkedQueue<>();

        public EncoderPair BorrowDocsEncoderPair() {
            return Optional.ofNullable(docsPairs.poll()).orElseGet(() -> new EncoderPair(DOCS));
        }

        public void ReturnDocsEncoderPair(EncoderPair pair) {
            docsPairs.add(pair);
        }

        public EncoderPair BorrowDocEncoderPair() {
            return Optional.ofNullable(docPairs.poll()).orElseGet(() -> new EncoderPair(DOC));
        }

        public void ReturnDocEncoderPair(EncoderPair pair) {
            docPairs.add(pair);
        }
    }

    /**
     * Borrowed pairs go back to the pool when they are closed, as try-with-resources does.
     */
    public static class DecoderPool {

        public static class DecoderPair implements AutoCloseable {

            public final Schema schema;
            public final DatumReader<GenericRecord> reader;
            private final Queue<DecoderPair> pool;

            DecoderPair(String name, Queue<DecoderPair> pool) {
                this.schema = DEFAULT_PROTOCOL.getType(name);
                this.reader = new GenericDatumReader<>(schema);
                this.pool = pool;
            }

            @Override
            public void close() {
                pool.add(this);
            }
        }

        private final Queue<DecoderPair> docsPairs = new ConcurrentLinkedQueue<>();
        private final Queue<DecoderPair> docPairs = new ConcurrentLinkedQueue<>();

        public DecoderPair BorrowDocsDecoderPair() {
            return Optional.ofNullable(docsPairs.poll()).orElseGet(() -> new DecoderPair(DOCS, docsPairs));
        }

        public DecoderPair BorrowDocDecoderPair() {
            return Optional.ofNullable(docPairs.poll()).orElseGet(() -> new DecoderPair(DOC, docPairs));
        }
    }
}
