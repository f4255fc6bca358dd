/*
 * Decodes an Avro binary payload into an REMessage. The outer "docs" record holds a schema name,
 * an optional user description map, a doc_desc map from column name to type tag, and a doc_set
 * array of byte buffers, each one an encoded inner "doc" record. A static pool of reader and
 * schema pairs, built from the default protocols, is shared by all callers. decode borrows a docs
 * pair to read the outer record and returns it, then borrows a doc pair to read each inner record.
 * Each column's tag names the inner-record map that holds its value, and struct columns are turned
 * from encoded strings into typed maps.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.tools;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl.REAvroProtocols;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.REMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.avro.Protocol;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.util.Utf8;

/**
 * Holds only static state; decode is the single public entry point, and the private helpers serve
 * its struct handling.
 */
public class DecodeTool {

    //the field name in the schema of docset of decoding
    private final static String SCHEMA_NAME_FIELD_NAME = "doc_schema_name";
    /**
     * Outer-record field holding an array of byte buffers, each decoded separately with the doc
     * schema into one row of data.
     */
    private final static String DOC_SET_FIELD_NAME = "doc_set";
    /**
     * Outer-record map from column name to type tag; it is required, and its iteration order fixes
     * the column order.
     */
    private final static String DOC_DESC_FIELD_NAME = "doc_desc";
    /**
     * Optional outer-record string map, copied into msg.userDesc with its Utf8 keys and values
     * turned into Strings.
     */
    private final static String USER_DESC_FIELD_NAME = "user_desc";

    /**
     *
     * the map from avro type names to REFieldType
     */
    private static final HashMap<String, REFieldType> avroTypeDeTransferMap = new HashMap<>(18);

    static {
        // Keys are the type tags found in doc_desc, where "_s" marks a single value and "_a" an
        // array. Each tag is also the name of the inner-record field whose map holds that column's
        // values.
        avroTypeDeTransferMap.put("boolean_s", REFieldType.Boolean);
        avroTypeDeTransferMap.put("boolean_a", REFieldType.Booleans);
        avroTypeDeTransferMap.put("int_s", REFieldType.Int);
        avroTypeDeTransferMap.put("int_a", REFieldType.Ints);
        avroTypeDeTransferMap.put("long_s", REFieldType.Long);
        avroTypeDeTransferMap.put("long_a", REFieldType.Longs);
        avroTypeDeTransferMap.put("float_s", REFieldType.Float);
        avroTypeDeTransferMap.put("float_a", REFieldType.Floats);
        avroTypeDeTransferMap.put("double_s", REFieldType.Double);
        avroTypeDeTransferMap.put("double_a", REFieldType.Doubles);
        avroTypeDeTransferMap.put("bytes_s", REFieldType.Binary);
        avroTypeDeTransferMap.put("bytes_a", REFieldType.Binaries);
        avroTypeDeTransferMap.put("string_s", REFieldType.String);
        avroTypeDeTransferMap.put("string_a", REFieldType.Strings);
        avroTypeDeTransferMap.put("doc_s", REFieldType.Doc);
        avroTypeDeTransferMap.put("doc_a", REFieldType.Docs);
        avroTypeDeTransferMap.put("struct_s", REFieldType.Struct);
        avroTypeDeTransferMap.put("struct_a", REFieldType.Structs);
    }

    //default decoder pool, which is thread safe. Resource is shared by all threads
    private final static DecoderPool decoderResourcePool = new DecoderPool(
          REAvroProtocols.getDefaultDocsProtocolString(),
          REAvroProtocols.getDefaultDocsProtocolName(),
          REAvroProtocols.getDefaultDocProtocolString(),
          REAvroProtocols.getDefaultDocProtocolName());

    /**
     * Class as a decoder pool, used by directly parsed an avro stream.
     * Use this decoder to save resources used by multiple tasks by reusing.
     */
    private static class DecoderPool {

        /**
         * Protocol text parsed again each time a new doc pair has to be built.
         */
        private String docProtocol;
        private String docProtocolName;
        private String docsProtocol;
        private String docsProtocolName;
        /**
         * Idle pairs ready to be lent out; borrowing takes from the head and returning adds at the
         * tail.
         */
        private final LinkedList<DecoderPair> docsDecoderPool;
        private final LinkedList<DecoderPair> docDecoderPool;
        /**
         * Every doc pair created since the last reset. DecoderPair does not override equals, so
         * membership is by object identity, and a return is accepted only for a pair in this set.
         */
        private final HashSet<DecoderPair> docDecoderInstances;
        private final HashSet<DecoderPair> docsDecoderInstances;

        /**
         * Binds a reader to the schema it was built from: decode uses the schema to make an empty
         * record and the reader to fill it. A pair is held by a single caller between borrow and
         * return.
         */
        static class DecoderPair {

            public GenericDatumReader<GenericRecord> reader;
            public Schema schema;

            public DecoderPair(GenericDatumReader<GenericRecord> docReader, Schema schema) {
                reader = docReader;
                this.schema = schema;
            }
        }

        /**
         * Both lists start empty, so no protocol is parsed until the first borrow. The docs
         * arguments come before the doc arguments.
         */
        public DecoderPool(String docsProtocol, String docsProtocolName, String docProtocol, String docProtocolName) {
            this.docsProtocol = docsProtocol;
            this.docsProtocolName = docsProtocolName;
            this.docProtocol = docProtocol;
            this.docProtocolName = docProtocolName;
            docsDecoderPool = new LinkedList<>();
            docDecoderPool = new LinkedList<>();
            docsDecoderInstances = new HashSet<>();
            docDecoderInstances = new HashSet<>();
        }

        /**
         * When the idle list is empty, removeFirst throws NoSuchElementException, and the catch
         * parses the protocol, looks up the named type, builds a new reader and registers it. The
         * pool therefore grows to the largest number of pairs on loan at one time and never
         * shrinks, except through the setters.
         */
        public synchronized DecoderPair BorrowDocsDecoderPair() {
            try {
                synchronized (docsDecoderPool) {
                    return docsDecoderPool.removeFirst();
                }
            } catch (NoSuchElementException ex) {
                Schema schema = Protocol.parse(getDocsProtocol()).getType(getDocsProtocolName());
                DecoderPair pair = new DecoderPair(new GenericDatumReader<>(schema), schema);
                docsDecoderInstances.add(pair);
                return pair;
            }
        }

        /**
         * A pair created before the last setter call is no longer registered, so it is dropped
         * here instead of going back into use with an old schema.
         */
        public synchronized void ReturnDocsDecoderPair(DecoderPair pair) {
            if (docsDecoderInstances.contains(pair)) {
                synchronized (docsDecoderPool) {
                    docsDecoderPool.add(pair);
                }
            }
        }

        /**
         * Same borrow-or-create path as the docs pool, using the doc protocol and type name.
         */
        public synchronized DecoderPair BorrowDocDecoderPair() {
            try {
                synchronized (docDecoderPool) {
                    return docDecoderPool.removeFirst();
                }
            } catch (NoSuchElementException ex) {
                Schema schema = Protocol.parse(getDocProtocol()).getType(getDocProtocolName());
                DecoderPair pair = new DecoderPair(new GenericDatumReader<>(schema), schema);
                docDecoderInstances.add(pair);
                return pair;
            }
        }

        /**
         * Accepts only pairs registered since the last doc reset, as the docs variant does.
         */
        public synchronized void ReturnDocDecoderPair(DecoderPair pair) {
            if (docDecoderInstances.contains(pair)) {
                synchronized (docDecoderPool) {
                    docDecoderPool.add(pair);
                }
            }
        }

        /**
         * @return the docProtocol
         */
        public String getDocProtocol() {
            return docProtocol;
        }

        /**
         * @param docProtocol the docProtocol to set
         */
        public void setDocProtocol(String docProtocol) {
            // Clears both the idle list and the registry, so the next borrow builds a pair from
            // the new text, and pairs on loan at that moment are refused on return.
            this.docProtocol = docProtocol;
            synchronized (docDecoderPool) {
                docDecoderPool.clear();
            }
            docDecoderInstances.clear();
        }

        /**
         * @return the docProtocolName
         */
        public String getDocProtocolName() {
            return docProtocolName;
        }

        /**
         * @param docProtocolName the docProtocolName to set
         */
        public void setDocProtocolName(String docProtocolName) {
            // Resets the doc pool in the same way, since the type name also decides which schema
            // gets built.
            this.docProtocolName = docProtocolName;
            synchronized (docDecoderPool) {
                docDecoderPool.clear();
            }
            docDecoderInstances.clear();
        }

        /**
         * @return the docsProtocol
         */
        public String getDocsProtocol() {
            return docsProtocol;
        }

        /**
         * @param docsProtocol the docsProtocol to set
         */
        public void setDocsProtocol(String docsProtocol) {
            // Resets the docs pool so later borrows parse the new docs protocol.
            this.docsProtocol = docsProtocol;
            synchronized (docsDecoderPool) {
                docsDecoderPool.clear();
            }
            docsDecoderInstances.clear();
        }

        /**
         * @return the docsProtocolName
         */
        public String getDocsProtocolName() {
            return docsProtocolName;
        }

        /**
         * @param docsProtocolName the docsProtocolName to set
         */
        public void setDocsProtocolName(String docsProtocolName) {
            // Resets the docs pool so later borrows look up the new type name.
            this.docsProtocolName = docsProtocolName;
            synchronized (docsDecoderPool) {
                docsDecoderPool.clear();
            }
            docsDecoderInstances.clear();
        }
    }

    /**
     * Parses a struct string of "&splt"-separated "key&eqlvalue" pairs into a map
     *
     * @param str the encoded struct string
     * @return a Map from field name to its string value
     */
    private static HashMap<String, String> transferString2StructMap(String str) {
        HashMap<String, String> map = new HashMap<>();
        // split drops trailing empty pieces, and empty pieces are skipped, so "" gives an empty
        // map. "&amp" is unescaped only after splitting, so an escaped separator survives. For
        // example, "a&eql1&splt b&eqlx&ampy" gives {a="1", " b"="x&y"}.
        for (String line : str.split("&splt")) {
            if (line != null && !line.isEmpty()) {
                // A piece with more than one "&eql" splits into three or more parts and is
                // skipped. "k&eql" splits to ["k"] because trailing empties are dropped, so it
                // maps k to "".
                String[] dvd = line.split("&eql");
                if (dvd.length == 2) {
                    map.put(dvd[0].replace("&amp", "&"), dvd[1].replace("&amp", "&"));
                } else if (dvd.length == 1) {
                    map.put(dvd[0].replace("&amp", "&"), "");
                }
            }
        }
        return map;
    }

    /**
     * Converts each string value using the type recorded for its key. parseBoolean gives true for
     * "true" in any case and false for anything else. A number that does not parse is stored as
     * null rather than failing: {n="12x"} with n of type Int gives {n=null}. Any type other than
     * the six scalars throws.
     */
    private static HashMap<String, Object> transferStructStringMap2StructTypedMap(HashMap<String, String> strMap, HashMap<String, REFieldType> typemap) throws REFormatterException {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, String> entry : strMap.entrySet()) {
            try {
                // The key comes from the encoded value, and its type comes from the column's
                // struct field types.
                switch (typemap.get(entry.getKey())) {
                    case Boolean:
                        map.put(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
                        break;
                    case Int:
                        map.put(entry.getKey(), Integer.parseInt(entry.getValue()));
                        break;
                    case Long:
                        map.put(entry.getKey(), Long.parseLong(entry.getValue()));
                        break;
                    case Float:
                        map.put(entry.getKey(), Float.parseFloat(entry.getValue()));
                        break;
                    case Double:
                        map.put(entry.getKey(), Double.parseDouble(entry.getValue()));
                        break;
                    case String:
                        map.put(entry.getKey(), entry.getValue());
                        break;
                    default:
                        throw new REFormatterException("detail type not supported ! detail name: " + entry.getKey() + ", detail type:" + typemap.get(entry.getKey()));
                }
            } catch (NumberFormatException e) {
                map.put(entry.getKey(), null);
            }
        }
        return map;
    }

    /**
     * Reads "name&eqlcode" pieces, where code is an integer passed to REFieldType.getType. Pieces
     * that do not split into exactly two parts are ignored, so "a&eql3&spltb" gives only a. A code
     * that is not an integer throws NumberFormatException out of this method.
     */
    private static HashMap<String, REFieldType> transferString2StructTypes(String str) {
        HashMap<String, REFieldType> map = new HashMap<>();
        for (String line : str.split("&splt")) {
            if (line != null && !line.isEmpty()) {
                String[] dvd = line.split("&eql");
                if (dvd.length == 2) {
                    map.put(dvd[0].replace("&amp", "&"), REFieldType.getType(Integer.parseInt(dvd[1])));
                }
            }
        }
        return map;
    }

    /**
     *
     * decode avro bytes to an REMessage object using the default protocols
     *
     * @param buf the avro source bytes
     * @return the REMessage object
     */
    public static REMessage decode(byte[] buf) throws REFormatterException {
        // Stays null only when the read fails, and that path throws, so the code after the first
        // block always has a record.
        GenericRecord docsRecord = null;
        // The finally at 324 returns this pair on both success and failure, before the doc pair is
        // borrowed.
        DecoderPool.DecoderPair decoderPair = decoderResourcePool.BorrowDocsDecoderPair();
        Schema schema;
        DatumReader<GenericRecord> reader;
        try {
            schema = decoderPair.schema;
            reader = decoderPair.reader;
            ByteArrayInputStream docsbis = null;
            try {
                docsbis = new ByteArrayInputStream(buf);
                // A null reuse argument asks the factory for a fresh decoder over the stream.
                BinaryDecoder docsbd = new DecoderFactory().binaryDecoder(docsbis, null);
                // An empty record of the docs schema, filled in place by reader.read.
                docsRecord = new GenericData.Record(schema);
                reader.read(docsRecord, docsbd);
            } catch (Exception ex) {
                // Any read failure, such as truncated input, is rethrown as REFormatterException
                // with the cause attached.
                throw new REFormatterException("cannot decode bytes to docset", ex);
            } finally {
                try {
                    docsbis.close();
                } catch (IOException e) {
                }
            }
        } finally {
            decoderResourcePool.ReturnDocsDecoderPair(decoderPair);
        }
        REMessage msg = new REMessage();
        // The doc pair decodes every inner record, and the finally at 485 returns it.
        decoderPair = decoderResourcePool.BorrowDocDecoderPair();
        schema = decoderPair.schema;
        reader = decoderPair.reader;
        try {
            GenericArray docsSet = null;
            try {
                try {
                    Object obj = docsRecord.get(SCHEMA_NAME_FIELD_NAME);
                    // A missing schema name becomes "".
                    msg.docSchemaName = (obj == null) ? "" : obj.toString();
                } catch (Exception ex) {
                    throw new REFormatterException("cannot get doc_schema_name from the pac", ex);
                }
                
                // When user_desc is absent, this method leaves msg.userDesc as it is.
                Object obj = docsRecord.get(USER_DESC_FIELD_NAME);
                if (obj != null) {
                    Map<Utf8, Utf8> map = (Map<Utf8, Utf8>) obj;
                    msg.userDesc = new HashMap<>(map.size());
                    for (Map.Entry<Utf8, Utf8> entry : map.entrySet()) {
                        msg.userDesc.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
                // An empty doc_desc is treated the same as a missing one, since a message with no
                // columns cannot be decoded.
                Map<Utf8, Utf8> docDesc = (Map<Utf8, Utf8>) docsRecord.get(DOC_DESC_FIELD_NAME);
                if (docDesc == null || docDesc.isEmpty()) {
                    throw new REFormatterException("cannot get doc_desc from the pac");
                }
                // colNames, types and colLoc share one index per column, in doc_desc iteration
                // order.
                int colLen = docDesc.size();
                msg.colNames = new String[colLen];
                msg.types = new REFieldType[colLen];
                // For each column, the name of the inner-record field that holds its value.
                String[] colLoc = new String[colLen];

                int idx = 0;
                // This payload's struct field types by column name. The struct cases below read
                // them from here, since a decode on another thread may change the shared enum's.
                HashMap<String, HashMap<String, REFieldType>> structTypes = new HashMap<>();
                for (Map.Entry<Utf8, Utf8> entry : docDesc.entrySet()) {
                    msg.colNames[idx] = entry.getKey().toString();
                    colLoc[idx] = entry.getValue().toString();
                    // Of the tags in avroTypeDeTransferMap, only "struct_s" and "struct_a" have
                    // 'u' at index 3. A struct tag carries its encoded field types after the
                    // eighth character. For example, "struct_sx&eql3" gives type Struct, detail
                    // "x&eql3" and colLoc "string_s". A tag shorter than four characters makes
                    // charAt throw, and that exception is wrapped at 482.
                    if (colLoc[idx].charAt(3) == 'u') {
                        msg.types[idx] = (colLoc[idx].charAt(7) == 's') ? REFieldType.Struct : REFieldType.Structs;
                        // Stores the field types on the shared enum constant under the column
                        // name, and a copy of them in structTypes for the branches below.
                        HashMap<String, REFieldType> detail = transferString2StructTypes(colLoc[idx].substring(8));
                        msg.types[idx].setDetail(msg.colNames[idx], detail);
                        structTypes.put(msg.colNames[idx], new HashMap<>(detail));
                        // Struct values are then read from the string field with the same suffix,
                        // in their encoded string form.
                        colLoc[idx] = "string_" + colLoc[idx].charAt(7);
                    } else {
                        // A tag missing from the map leaves this column's type null.
                        msg.types[idx] = avroTypeDeTransferMap.get(colLoc[idx]);
                    }
                    idx++;
                }

                // When doc_set is absent or empty, this method does not set msg.data.
                docsSet = (GenericData.Array) docsRecord.get(DOC_SET_FIELD_NAME);

                if (docsSet != null) {
                    if (docsSet.size() > 0) {
                        ArrayList<Object[]> data = new ArrayList(docsSet.size());
                        // One record is reused for every doc, and reader.read overwrites it in
                        // place. Each cell is therefore converted or copied into a new rec array
                        // before the next read.
                        GenericRecord docRecord = new GenericData.Record(schema);
                        for (Object buffer : docsSet) {
                            // Decoding starts at index 0 of the buffer's backing array.
                            ByteArrayInputStream docbis = new ByteArrayInputStream(((ByteBuffer) buffer).array());
                            BinaryDecoder docbd = new DecoderFactory().binaryDecoder(docbis, null);
                            try {
                                // A doc that cannot be read aborts the whole decode, so no row
                                // is dropped unnoticed.
                                reader.read(docRecord, docbd);
                            } catch (IOException ex) {
                                throw new REFormatterException("cannot decode a doc of the docset", ex);
                            } finally {
                                try {
                                    docbis.close();
                                } catch (IOException e) {
                                }
                            }
                            // Cells are indexed like colNames. A missing container or a missing
                            // key leaves a cell null.
                            Object[] rec = new Object[colLen];

                            //convert avro values to plain Java values
                            for (int i = 0; i < colLen; i++) {
                                String name = msg.colNames[i];
                                // The field named by the tag is a map from column name to value,
                                // so one field holds the values of every column that shares that
                                // tag.
                                HashMap<Utf8, ?> container = (HashMap<Utf8, ?>) docRecord.get(colLoc[i]);
                                if (container != null) {
                                    rec[i] = container.get(new Utf8(msg.colNames[i]));
                                    if (rec[i] != null) {
                                        // Booleans and numbers are kept as the boxed values Avro
                                        // decoded.
                                        switch (msg.types[i]) {
                                            case String:
                                                rec[i] = rec[i].toString();
                                                break;
                                            case Boolean:
                                            case Int:
                                            case Long:
                                            case Float:
                                            case Double:
                                                break;
                                            case Strings:
                                                // Each Utf8 element becomes a String, stored in a
                                                // String array.
                                                Object[] tmp = new String[((GenericArray) rec[i]).size()];
                                                for (int j = 0; j < tmp.length; j++) {
                                                    tmp[j] = ((Utf8) ((GenericArray) rec[i]).get(j)).toString();
                                                }
                                                rec[i] = tmp;
                                                break;
                                            case Booleans:
                                            case Ints:
                                            case Longs:
                                            case Floats:
                                            case Doubles:
                                            case Docs:
                                                // Elements are copied one by one into a plain Object
                                                // array and left unchanged.
                                                tmp = new Object[((GenericArray) rec[i]).size()];
                                                for (int j = 0; j < tmp.length; j++) {
                                                    tmp[j] = ((GenericArray) rec[i]).get(j);
                                                }
                                                rec[i] = tmp;
                                                break;
                                            case Binary:
                                                // Copies the bytes from the buffer's position up to
                                                // its limit; get advances the position.
                                                byte[] bs = new byte[((ByteBuffer) rec[i]).limit()];
                                                ((ByteBuffer) rec[i]).get(bs);
                                                rec[i] = bs;
                                                break;
                                            case Binaries:
                                                tmp = new Object[((GenericArray) rec[i]).size()];
                                                GenericArray<ByteBuffer> array = (GenericArray<ByteBuffer>) rec[i];
                                                for (int j = 0; j < tmp.length; j++) {
                                                    ByteBuffer bf = array.get(j);
                                                    // Each element buffer is copied the same way into
                                                    // its own byte array.
                                                    bs = new byte[bf.limit()];
                                                    bf.get(bs);
                                                    tmp[j] = bs;
                                                }
                                                rec[i] = tmp;
                                                break;
                                            case Struct:
                                                // Uses this payload's own field types for the
                                                // column, built in the loop above.
                                                HashMap<String, REFieldType> typemap = structTypes.get(name);
                                                HashMap<String, String> strMap = transferString2StructMap(rec[i].toString());
                                                HashMap<String, Object> map = transferStructStringMap2StructTypedMap(strMap, typemap);
                                                rec[i] = map;
                                                break;
                                            case Structs:
                                                typemap = structTypes.get(name);
                                                // Each array element is a separate encoded struct
                                                // string that becomes its own typed map. For
                                                // example, ["a&eql1","a&eql2"] with a of type Int
                                                // gives [{a=1},{a=2}].
                                                String[] strs = new String[((GenericArray) rec[i]).size()];
                                                for (int j = 0; j < strs.length; j++) {
                                                    strs[j] = ((Utf8) ((GenericArray) rec[i]).get(j)).toString();
                                                }
                                                Map[] maps = new Map[strs.length];
                                                for (int j = 0; j < strs.length; j++) {
                                                    strMap = transferString2StructMap(strs[j]);
                                                    maps[j] = transferStructStringMap2StructTypedMap(strMap, typemap);
                                                }
                                                rec[i] = maps;
                                                break;
                                        }
                                    }
                                }
                            }
                            // The row is added even when some of its cells are null.
                            data.add(rec);
                        }
                        msg.data = data;
                    }
                }
            } catch (Exception e) {
                // Any exception from this block is rethrown with this message and the original as
                // its cause, including the REFormatterExceptions raised above and errors from the
                // struct helpers.
                throw new REFormatterException("unknown error occur!", e);
            }
        } finally {
            decoderResourcePool.ReturnDocDecoderPair(decoderPair);
        }
        return msg;
    }
}
