/*
 * Converts REMessage batches to and from a two-level Avro binary layout. Each data row becomes an
 * inner doc record: its fields are maps from column name to value, grouped by a type tag such as
 * int_s or string_a. The encoded rows are then wrapped as byte buffers in an outer docs record,
 * together with a schema name, a column-to-tag description (doc_desc) and optional user metadata.
 * encode builds each inner doc through FormatMap2AvroBytes and then writes the outer record with
 * FormatAvroRecords2DocsBytes. decode reverses both steps and turns Avro values back into Java
 * arrays, strings and maps. Writers, readers and schemas come from static pools that parse the
 * protocols lazily and lend each pair to one borrower until it is returned.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.formatter;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl.REAvroProtocols;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.REAbstractFormatter;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.REMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.avro.Protocol;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.util.Utf8;

/**
 * Has no instance fields; all instances share the static type maps and the encoder and decoder
 * pools.
 */
public class REAvroFormatter extends REAbstractFormatter<REMessage> {

    /**
     * Field names of the outer docs record. They must exist in the docs protocol schema, because
     * schema.getField(DOC_SET_FIELD_NAME) and record.put look them up by these exact names.
     */
    private static final String SCHEMA_NAME_FIELD_NAME = "doc_schema_name";
    private static final String DOC_SET_FIELD_NAME = "doc_set";
    private static final String DOC_DESC_FIELD_NAME = "doc_desc";
    private static final String USER_DESC_FIELD_NAME = "user_desc";

    @Override
    public byte[] encode(REMessage msg) throws REFormatterException {
        ArrayList<REMessage> msgs = new ArrayList<>(1);
        msgs.add(msg);
        return encode(msgs);
    }

    @Override
    public byte[] encode(List<REMessage> msgs) throws REFormatterException {
        ArrayList<byte[]> docList = new ArrayList<>(msgs.size());
        // The width comes from the first message. Every later message and row is read with this
        // width, so each needs at least colNum columns, or the array index throws.
        int colNum = msgs.get(0).colNames.length;
        // The three maps are keyed by column index 0..colNum-1 and reused. Each put overwrites the
        // entry left by the previous message or row, so no clear is needed while all widths match.
        HashMap<Integer, String> parameterNames = new HashMap<>(colNum);
        HashMap<Integer, REFieldType> parameterTypes = new HashMap<>(colNum);
        HashMap<Integer, Object> parameterValues = new HashMap<>(colNum);
        // Names and types are refreshed per message. After the loop they hold the last message's
        // columns, and those are what doc_desc records.
        for (REMessage msg : msgs) {
            for (int i = 0; i < colNum; ++i) {
                parameterNames.put(i, msg.colNames[i]);
                parameterTypes.put(i, msg.types[i]);
            }
            for (Object[] data : msg.data) {
                for (int i = 0; i < colNum; ++i) {
                    parameterValues.put(i, data[i]);
                }
                // Each call returns its own array copied out of the pooled buffer, so docList
                // entries stay valid after the buffer is reset and reused.
                docList.add(FormatMap2AvroBytes(parameterNames, parameterTypes, parameterValues));
            }
        }
        // Like the schema name, user_desc is taken from the first message.
        return FormatAvroRecords2DocsBytes(msgs.get(0).docSchemaName, docList, parameterNames, parameterTypes, msgs.get(0).userDesc);
    }

    @Override
    public REMessage decode(byte[] buf) throws REFormatterException {
        Schema schema;
        DatumReader<GenericRecord> reader;

        GenericRecord docsRecord = null;
        {
            // The docs pair is returned in the finally below even when reading fails, so the pool
            // keeps the instance for later calls.
            DecoderPool.DecoderPair decoderPair = decoderResourcePool.BorrowDocsDecoderPair();
            try {
                schema = decoderPair.schema;
                reader = decoderPair.reader;
                ByteArrayInputStream docsbis = null;
                try {
                    docsbis = new ByteArrayInputStream(buf);
                    // Passing null as the reuse argument makes the factory create a fresh decoder
                    // over this call's stream.
                    BinaryDecoder docsbd = new DecoderFactory().binaryDecoder(docsbis, null);
                    // Reads into a new record built from the pooled schema; the reader fills its
                    // fields from buf.
                    docsRecord = new GenericData.Record(schema);
                    reader.read(docsRecord, docsbd);
                } catch (Exception ex) {
                    throw new REFormatterException("cannot decode bytes to docset", ex);
                } finally {
                    try {
                        docsbis.close();
                    } catch (IOException ex) {

                    }
                }
            } finally {
                decoderResourcePool.ReturnDocsDecoderPair(decoderPair);
            }
        }

        // The second stage uses the doc-schema pair for every row of the set. It is held until the
        // finally at the end, whatever happens inside.
        REMessage msg = new REMessage();
        DecoderPool.DecoderPair decoderPair = decoderResourcePool.BorrowDocDecoderPair();
        try {
            schema = decoderPair.schema;
            reader = decoderPair.reader;

            GenericArray docsSet;
            try {
                try {
                    // A missing schema name decodes as "". This matches the encoder, which writes
                    // "" for a null name.
                    Object obj = docsRecord.get(SCHEMA_NAME_FIELD_NAME);
                    msg.docSchemaName = (obj == null) ? "" : obj.toString();
                } catch (Exception ex) {
                    throw new REFormatterException("cannot get " + SCHEMA_NAME_FIELD_NAME + " from the pac", ex);
                }

                // user_desc is optional. Avro map keys and values arrive as Utf8, and they are
                // converted to String so callers get plain strings. When the field is absent,
                // msg.userDesc is left unset.
                Object obj = docsRecord.get(USER_DESC_FIELD_NAME);
                if (obj != null) {
                    Map<Utf8, Utf8> map = (Map) obj;
                    msg.userDesc = new HashMap<>(map.size());
                    for (Map.Entry<Utf8, Utf8> entry : map.entrySet()) {
                        msg.userDesc.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }

                // doc_desc is required, because the column count and every column's type tag come
                // from it. An empty map is rejected like a missing one.
                Map<Utf8, Utf8> docDesc = (Map) docsRecord.get(DOC_DESC_FIELD_NAME);
                if (docDesc == null || docDesc.isEmpty()) {
                    throw new REFormatterException("cannot get doc_desc from the pac");
                }
                // Column positions follow doc_desc's iteration order, not the index order that
                // encode used, so callers should find columns by name in msg.colNames.
                int colLen = docDesc.size();
                msg.colNames = new String[colLen];
                msg.types = new REFieldType[colLen];
                // colLoc starts as each column's type tag. For struct columns it is rewritten
                // below, and in the end it names the inner doc field that holds the column's
                // values.
                String[] colLoc = new String[colLen];
                int idx = 0;
                // This payload's struct field types by column name. The struct cases below read
                // them from here, since a decode on another thread may change the shared enum's.
                HashMap<String, HashMap<String, REFieldType>> structTypes = new HashMap<>();
                for (Map.Entry<Utf8, Utf8> entry : docDesc.entrySet()) {
                    msg.colNames[idx] = entry.getKey().toString();
                    colLoc[idx] = entry.getValue().toString();
                    // Tags begin with an Avro type name, and among the known tags only "struct"
                    // has 'u' as its fourth character. For example, "struct_a" followed by
                    // "x&eql…&splt" has 'a' at index 7, so the column becomes Structs. The detail
                    // string starts at index 8.
                    if (colLoc[idx].charAt(3) == 'u') {
                        msg.types[idx] = (colLoc[idx].charAt(7) == 's') ? REFieldType.Struct : REFieldType.Structs;
                        // The detail types are registered on the shared Struct/Structs constant
                        // under this column name. The Struct and Structs cases below look them up
                        // by that name in structTypes, which holds this payload's own copy.
                        HashMap<String, REFieldType> detail = transferString2StructTypes(colLoc[idx].substring(8));
                        msg.types[idx].addDetail(msg.colNames[idx], detail);
                        structTypes.put(msg.colNames[idx], new HashMap<>(detail));
                        // Struct values are stored in the plain string fields, so "struct_s…" is
                        // read from string_s and "struct_a…" from string_a.
                        colLoc[idx] = "string_" + colLoc[idx].charAt(7);
                    } else {
                        // A non-struct tag is looked up directly. A tag missing from
                        // avroTypeDeTransferMap leaves the column type null.
                        msg.types[idx] = avroTypeDeTransferMap.get(colLoc[idx]);
                    }
                    ++idx;
                }

                // When doc_set is absent or empty, msg.data is not assigned here.
                docsSet = (GenericArray) docsRecord.get(DOC_SET_FIELD_NAME);
                if (docsSet != null && docsSet.size() > 0) {
                    ArrayList<Object[]> data = new ArrayList<>(docsSet.size());
                    // One record is reused for all rows. Each read refills it before the row's
                    // values are copied out into rec.
                    GenericRecord docRecord = new GenericData.Record(schema);
                    for (Object buffer : docsSet) {
                        ByteArrayInputStream docbis = new ByteArrayInputStream(((ByteBuffer) buffer).array());
                        BinaryDecoder docbd = new DecoderFactory().binaryDecoder(docbis, null);
                        try {
                            reader.read(docRecord, docbd);
                        } catch (IOException ex) {
                            throw new REFormatterException("cannot decode a doc of the docset", ex);
                        } finally {
                            try {
                                docbis.close();
                            } catch (IOException ex) {

                            }
                        }
                        // rec has one slot per column. Columns the row carries no value for stay
                        // null, which is how the encoder's skipped null values come back.
                        Object[] rec = new Object[colLen];
                        for (int i = 0; i < colLen; ++i) {
                            String name = msg.colNames[i];
                            // A per-type map is absent when the encoded row had no value of that
                            // type, because the encoder only sets non-empty maps.
                            HashMap<Utf8, ?> container = (HashMap) docRecord.get(colLoc[i]);
                            if (container == null) {
                                continue;
                            }
                            // Avro decodes map keys as Utf8, and a Utf8 is not equal to a String,
                            // so the lookup key must be wrapped.
                            rec[i] = container.get(new Utf8(msg.colNames[i]));
                            if (rec[i] == null) {
                                continue;
                            }
                            try {
                                // Scalar Boolean, Int, Long, Float, Double and Doc values match no
                                // case and keep the object the reader produced.
                                switch (msg.types[i]) {
                                    case Doubles:
                                    case Floats:
                                    case Longs:
                                    case Ints:
                                    case Booleans:
                                    // These arrays come back as Object[] of element objects, not
                                    // as the primitive arrays encode accepts. For example, an
                                    // int[] {1,2} decodes as Object[] {1,2} of Integer.
                                    case Docs: {
                                        Object[] tmp = new Object[((GenericArray) rec[i]).size()];
                                        for (int j = 0; j < tmp.length; ++j) {
                                            tmp[j] = ((GenericArray) rec[i]).get(j);
                                        }
                                        rec[i] = tmp;
                                    }
                                    break;
                                    case Binary: {
                                        // Copies limit() bytes from the buffer into a new array,
                                        // so the result does not share the reader's buffer.
                                        byte[] bs = new byte[((ByteBuffer) rec[i]).limit()];
                                        ((ByteBuffer) rec[i]).get(bs);
                                        rec[i] = bs;
                                    }
                                    break;
                                    // Converts the Utf8 string value to a String.
                                    case String: {
                                        rec[i] = rec[i].toString();
                                    }
                                    break;
                                    case Strings: {
                                        // Unlike the other array cases, this produces a String[]
                                        // typed array.
                                        Object[] tmp = new String[((GenericArray) rec[i]).size()];
                                        for (int j = 0; j < tmp.length; ++j) {
                                            tmp[j] = ((Utf8) ((GenericArray) rec[i]).get(j)).toString();
                                        }
                                        rec[i] = tmp;
                                    }
                                    break;
                                    // Copies each element buffer into its own byte[], giving an
                                    // Object[] of byte arrays.
                                    case Binaries: {
                                        Object[] tmp = new Object[((GenericArray) rec[i]).size()];
                                        GenericArray<ByteBuffer> array = (GenericArray) rec[i];
                                        for (int j = 0; j < tmp.length; ++j) {
                                            ByteBuffer bf = array.get(j);
                                            byte[] bs = new byte[bf.limit()];
                                            bf.get(bs);
                                            tmp[j] = bs;
                                        }
                                        rec[i] = tmp;
                                    }
                                    break;
                                    // The stored string is split into field strings and converted
                                    // by this payload's detail types. For example, "n&eql5&splt"
                                    // with n typed Int gives {n=5}.
                                    case Struct: {
                                        HashMap<String, REFieldType> typemap = structTypes.get(name);
                                        if (typemap == null) {
                                            throw new REFormatterException("cannot get details.column name: " + name);
                                        }
                                        HashMap<String, String> strMap = transferString2StructMap(rec[i].toString());
                                        HashMap<String, Object> map = transferStructStringMap2StructTypedMap(strMap, typemap);
                                        rec[i] = map;
                                    }
                                    break;
                                    case Structs: {
                                        // Each array element is parsed the same way as a single
                                        // struct, giving one typed map per element.
                                        HashMap<String, REFieldType> typemap = structTypes.get(name);
                                        String[] strs = new String[((GenericArray) rec[i]).size()];
                                        for (int j = 0; j < strs.length; ++j) {
                                            strs[j] = ((Utf8) ((GenericArray) rec[i]).get(j)).toString();
                                        }
                                        Map[] maps = new Map[strs.length];
                                        for (int j = 0; j < strs.length; ++j) {
                                            HashMap<String, String> strMap = transferString2StructMap(strs[j]);
                                            maps[j] = transferStructStringMap2StructTypedMap(strMap, typemap);
                                        }
                                        rec[i] = maps;
                                    }
                                    break;
                                }
                            } catch (REFormatterException e) {
                                // Adds the column name and raw value to conversion errors from the
                                // struct helpers.
                                throw new REFormatterException("cannot format record.column name: " + name + ", value: " + rec[i], e);
                            }
                        }
                        data.add(rec);
                    }
                    msg.data = data;
                }
            } catch (Exception e) {
                // Every failure in this stage, including the specific REFormatterExceptions above,
                // is wrapped once more. The detailed message is then reachable only through
                // getCause.
                throw new REFormatterException("unknown error occur!", e);
            }
        } finally {
            // Returns the doc pair whether decoding succeeded or threw.
            decoderResourcePool.ReturnDocDecoderPair(decoderPair);
        }
        return msg;
    }
    // sql type transfering HashMap
    private static final HashMap<String, REFieldType> metaTypeTransferMap = new HashMap<>(18);
    /**
     * Maps each field type to the name of the inner doc field that holds it. Scalar tags end in _s
     * and array tags in _a. For Struct and Structs, TransferSqlType2AvroType extends the tag with
     * a detail string.
     */
    private static final HashMap<REFieldType, String> avroTypeTransferMap;
    /**
     * Inverse of avroTypeTransferMap. decode only consults it for tags that are not struct tags,
     * since struct tags carry a detail suffix.
     */
    private static final HashMap<String, REFieldType> avroTypeDeTransferMap;
    // resource pool
    private static final EncoderPool encoderResourcePool;
    private static final DecoderPool decoderResourcePool;

    static {
        // SQL-style type names map to field types. "bytes" and "binary" both map to Binary, and
        // each array<…> form maps to the matching list type.
        metaTypeTransferMap.put("boolean", REFieldType.Boolean);
        metaTypeTransferMap.put("int", REFieldType.Int);
        metaTypeTransferMap.put("bigint", REFieldType.Long);
        metaTypeTransferMap.put("float", REFieldType.Float);
        metaTypeTransferMap.put("double", REFieldType.Double);
        metaTypeTransferMap.put("bytes", REFieldType.Binary);
        metaTypeTransferMap.put("binary", REFieldType.Binary);
        metaTypeTransferMap.put("string", REFieldType.String);
        metaTypeTransferMap.put("doc", REFieldType.Doc);
        metaTypeTransferMap.put("array<boolean>", REFieldType.Booleans);
        metaTypeTransferMap.put("array<int>", REFieldType.Ints);
        metaTypeTransferMap.put("array<bigint>", REFieldType.Longs);
        metaTypeTransferMap.put("array<float>", REFieldType.Floats);
        metaTypeTransferMap.put("array<double>", REFieldType.Doubles);
        metaTypeTransferMap.put("array<bytes>", REFieldType.Binaries);
        metaTypeTransferMap.put("array<binary>", REFieldType.Binaries);
        metaTypeTransferMap.put("array<string>", REFieldType.Strings);
        metaTypeTransferMap.put("array<doc>", REFieldType.Docs);

        // avro type transfer Map
        avroTypeTransferMap = new HashMap<>(18);
        // The doc_desc tag written for each type. Struct and Structs values are actually stored in
        // string_s and string_a, and their tag only marks how to parse them.
        avroTypeTransferMap.put(REFieldType.Boolean, "boolean_s");
        avroTypeTransferMap.put(REFieldType.Booleans, "boolean_a");
        avroTypeTransferMap.put(REFieldType.Int, "int_s");
        avroTypeTransferMap.put(REFieldType.Ints, "int_a");
        avroTypeTransferMap.put(REFieldType.Long, "long_s");
        avroTypeTransferMap.put(REFieldType.Longs, "long_a");
        avroTypeTransferMap.put(REFieldType.Float, "float_s");
        avroTypeTransferMap.put(REFieldType.Floats, "float_a");
        avroTypeTransferMap.put(REFieldType.Double, "double_s");
        avroTypeTransferMap.put(REFieldType.Doubles, "double_a");
        avroTypeTransferMap.put(REFieldType.Binary, "bytes_s");
        avroTypeTransferMap.put(REFieldType.Binaries, "bytes_a");
        avroTypeTransferMap.put(REFieldType.String, "string_s");
        avroTypeTransferMap.put(REFieldType.Strings, "string_a");
        avroTypeTransferMap.put(REFieldType.Doc, "doc_s");
        avroTypeTransferMap.put(REFieldType.Docs, "doc_a");
        avroTypeTransferMap.put(REFieldType.Struct, "struct_s");
        avroTypeTransferMap.put(REFieldType.Structs, "struct_a");

        avroTypeDeTransferMap = new HashMap<>(18);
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

        // Both pools are built once with the default protocols. No protocol is parsed until the
        // first borrow.
        encoderResourcePool = new EncoderPool(REAvroProtocols.getDefaultDocsProtocolString(),
                REAvroProtocols.getDefaultDocsProtocolName(),
                REAvroProtocols.getDefaultDocProtocolString(),
                REAvroProtocols.getDefaultDocProtocolName());
        decoderResourcePool = new DecoderPool(REAvroProtocols.getDefaultDocsProtocolString(),
                REAvroProtocols.getDefaultDocsProtocolName(),
                REAvroProtocols.getDefaultDocProtocolString(),
                REAvroProtocols.getDefaultDocProtocolName());
    }

    /**
     * Sorts one row's values into 16 per-type maps keyed by column name, then writes them as one
     * inner doc record. Names and values are looked up with the same index as each type entry. A
     * null value skips the column, so it is absent from the doc. Values must have the class that
     * matches their type: Boolean for Boolean, boolean[] for Booleans, byte[][] for Binaries, a
     * serialized String for Struct, String[] for Structs. Otherwise the cast throws.
     */
    public static byte[] FormatMap2AvroBytes(HashMap<Integer, String> parameterNames,
            HashMap<Integer, REFieldType> parameterTypes,
            HashMap<Integer, Object> parameterValues) throws REFormatterException {
        // Each map is stored under the inner doc field of the same name, and that field name is
        // also the tag avroTypeTransferMap gives the type.
        HashMap<String, Boolean> boolean_s = new HashMap<>();
        HashMap<String, GenericArray<Boolean>> boolean_a = new HashMap<>();
        HashMap<String, Integer> int_s = new HashMap<>();
        HashMap<String, GenericArray<Integer>> int_a = new HashMap<>();
        HashMap<String, Long> long_s = new HashMap<>();
        HashMap<String, GenericArray<Long>> long_a = new HashMap<>();
        HashMap<String, Float> float_s = new HashMap<>();
        HashMap<String, GenericArray<Float>> float_a = new HashMap<>();
        HashMap<String, Double> double_s = new HashMap<>();
        HashMap<String, GenericArray<Double>> double_a = new HashMap<>();
        HashMap<String, ByteBuffer> bytes_s = new HashMap<>();
        HashMap<String, GenericArray<ByteBuffer>> bytes_a = new HashMap<>();
        HashMap<String, String> string_s = new HashMap<>();
        HashMap<String, GenericArray<String>> string_a = new HashMap<>();
        HashMap<String, GenericRecord> doc_s = new HashMap<>();
        HashMap<String, GenericArray<GenericRecord>> doc_a = new HashMap<>();

        // The borrowed pair's writer, schema and output buffer belong to this call until they are
        // returned in the finally below.
        final EncoderPool.EncoderPair pair = encoderResourcePool.BorrowDocEncoderPair();
        Schema schema = pair.schema;
        DatumWriter<GenericRecord> writer = pair.writer;
        ByteArrayOutputStream encodeOutputStreamBuffer = pair.encodeOutputStreamBuffer;

        for (Map.Entry<Integer, REFieldType> entry : parameterTypes.entrySet()) {
            Object value;
            switch (entry.getValue()) {
                case Boolean:
                    value = parameterValues.get(entry.getKey());
                    if (value == null) {
                        break;
                    }
                    boolean_s.put(parameterNames.get(entry.getKey()), (Boolean) value);
                    break;
                case Booleans:
                    boolean[] values = (boolean[]) parameterValues.get(entry.getKey());
                    if (values == null) {
                        break;
                    }
                    // Gives the Avro array the array schema taken from the doc schema's boolean_a
                    // field, so the writer encodes it with the matching element type.
                    GenericArray<Boolean> array = new GenericData.Array<>(values.length, getDetailedArraySchema(schema, "boolean_a"));
                    for (boolean b : values) {
                        array.add(b);
                    }
                    boolean_a.put(parameterNames.get(entry.getKey()), array);
                    break;
                case Int:
                    value = parameterValues.get(entry.getKey());
                    if (value == null) {
                        break;
                    }
                    int_s.put(parameterNames.get(entry.getKey()), (Integer) value);
                    break;
                case Ints:
                    int[] is = (int[]) parameterValues.get(entry.getKey());
                    if (is == null) {
                        break;
                    }
                    GenericArray<Integer> iarray = new GenericData.Array<>(is.length, getDetailedArraySchema(schema, "int_a"));
                    for (int b : is) {
                        iarray.add(b);
                    }
                    int_a.put(parameterNames.get(entry.getKey()), iarray);
                    break;
                case Long:
                    value = parameterValues.get(entry.getKey());
                    if (value == null) {
                        break;
                    }
                    long_s.put(parameterNames.get(entry.getKey()), (Long) value);
                    break;
                case Longs:
                    long[] ls = (long[]) parameterValues.get(entry.getKey());
                    if (ls == null) {
                        break;
                    }
                    GenericArray<Long> larray = new GenericData.Array<>(ls.length, getDetailedArraySchema(schema, "long_a"));
                    for (long l : ls) {
                        larray.add(l);
                    }
                    long_a.put(parameterNames.get(entry.getKey()), larray);
                    break;
                case Float:
                    value = parameterValues.get(entry.getKey());
                    if (value == null) {
                        break;
                    }
                    float_s.put(parameterNames.get(entry.getKey()), (Float) value);
                    break;
                case Floats:
                    float[] fs = (float[]) parameterValues.get(entry.getKey());
                    if (fs == null) {
                        break;
                    }
                    GenericArray<Float> farray = new GenericData.Array<>(fs.length, getDetailedArraySchema(schema, "float_a"));
                    for (float l : fs) {
                        farray.add(l);
                    }
                    float_a.put(parameterNames.get(entry.getKey()), farray);
                    break;
                case Double:
                    value = parameterValues.get(entry.getKey());
                    if (value == null) {
                        break;
                    }
                    double_s.put(parameterNames.get(entry.getKey()), (Double) value);
                    break;
                case Doubles:
                    double[] ds = (double[]) parameterValues.get(entry.getKey());
                    if (ds == null) {
                        break;
                    }
                    GenericArray<Double> darray = new GenericData.Array<>(ds.length, getDetailedArraySchema(schema, "double_a"));
                    for (double l : ds) {
                        darray.add(l);
                    }
                    double_a.put(parameterNames.get(entry.getKey()), darray);
                    break;
                case Binary:
                    byte[] bs = (byte[]) parameterValues.get(entry.getKey());
                    if (bs == null) {
                        break;
                    }
                    bytes_s.put(parameterNames.get(entry.getKey()), ByteBuffer.wrap(bs));
                    break;
                case Binaries:
                    byte[][] bss = (byte[][]) parameterValues.get(entry.getKey());
                    if (bss == null) {
                        break;
                    }
                    GenericArray<ByteBuffer> barray = new GenericData.Array<>(bss.length, getDetailedArraySchema(schema, "bytes_a"));
                    for (byte[] b : bss) {
                        barray.add(ByteBuffer.wrap(b));
                    }
                    bytes_a.put(parameterNames.get(entry.getKey()), barray);
                    break;
                case String:
                    value = (String) parameterValues.get(entry.getKey());
                    if (value == null) {
                        break;
                    }
                    string_s.put(parameterNames.get(entry.getKey()), (String) value);
                    break;
                case Strings:
                    String[] ss = (String[]) parameterValues.get(entry.getKey());
                    if (ss == null) {
                        break;
                    }
                    GenericArray<String> sarray = new GenericData.Array<>(getDetailedArraySchema(schema, "string_a"), Arrays.asList(ss));
                    string_a.put(parameterNames.get(entry.getKey()), sarray);
                    break;
                case Doc:
                    value = parameterValues.get(entry.getKey());
                    if (value != null) {
                        doc_s.put(parameterNames.get(entry.getKey()), (GenericRecord) value);
                    }
                    break;
                case Docs:
                    GenericRecord[] grs = (GenericRecord[]) parameterValues.get(entry.getKey());
                    if (grs == null) {
                        break;
                    }
                    GenericArray<GenericRecord> drarray = new GenericData.Array<>(getDetailedArraySchema(schema, "doc_a"), Arrays.asList(grs));
                    doc_a.put(parameterNames.get(entry.getKey()), drarray);
                    break;
                // A Struct is a pre-serialized string that shares string_s with plain String
                // columns. Only the doc_desc tag tells them apart, so their column names must
                // differ.
                case Struct:
                    value = (String) parameterValues.get(entry.getKey());
                    if (value == null) {
                        break;
                    }
                    string_s.put(parameterNames.get(entry.getKey()), (String) value);
                    break;
                // Structs share string_a with Strings columns in the same way, holding one
                // serialized struct string per element.
                case Structs:
                    ss = (String[]) parameterValues.get(entry.getKey());
                    if (ss == null) {
                        break;
                    }
                    GenericArray<String> sararray = new GenericData.Array<>(getDetailedArraySchema(schema, "string_a"), Arrays.asList(ss));
                    string_a.put(parameterNames.get(entry.getKey()), sararray);
                    break;
            }
        }
        try {
            // The buffer is reused by every borrower of this pair, so it is emptied before writing
            // and again in the finally.
            encodeOutputStreamBuffer.reset();
            BinaryEncoder encoder = new EncoderFactory().binaryEncoder(encodeOutputStreamBuffer, null);
            // Fields whose maps stay empty are never set on the record. For example, a row whose
            // only column is an Int named a with value 7 sets only int_s={a=7}.
            GenericRecord record = new GenericData.Record(schema);
            if (!boolean_s.isEmpty()) {
                record.put("boolean_s", boolean_s);
            }
            if (!boolean_a.isEmpty()) {
                record.put("boolean_a", boolean_a);
            }
            if (!int_s.isEmpty()) {
                record.put("int_s", int_s);
            }
            if (!int_a.isEmpty()) {
                record.put("int_a", int_a);
            }
            if (!long_s.isEmpty()) {
                record.put("long_s", long_s);
            }
            if (!long_a.isEmpty()) {
                record.put("long_a", long_a);
            }
            if (!float_s.isEmpty()) {
                record.put("float_s", float_s);
            }
            if (!float_a.isEmpty()) {
                record.put("float_a", float_a);
            }
            if (!double_s.isEmpty()) {
                record.put("double_s", double_s);
            }
            if (!double_a.isEmpty()) {
                record.put("double_a", double_a);
            }
            if (!bytes_s.isEmpty()) {
                record.put("bytes_s", bytes_s);
            }
            if (!bytes_a.isEmpty()) {
                record.put("bytes_a", bytes_a);
            }
            if (!string_s.isEmpty()) {
                record.put("string_s", string_s);
            }
            if (!string_a.isEmpty()) {
                record.put("string_a", string_a);
            }
            if (!doc_s.isEmpty()) {
                record.put("doc_s", doc_s);
            }
            if (!doc_a.isEmpty()) {
                record.put("doc_a", doc_a);
            }
            writer.write(record, encoder);
            encoder.flush();
            // toByteArray copies the bytes, so the result stays valid after the reset and the
            // return of the pair in the finally.
            return encodeOutputStreamBuffer.toByteArray();
        } catch (IOException ex) {
            throw new REFormatterException("can not format doc to avro ,with : fieldNames:<" + parameterNames.toString()
                    + "> , fieldTypes:<" + parameterTypes.toString() + "> ,fieldValues:<" + parameterValues,
                    ex);
        } finally {
            encodeOutputStreamBuffer.reset();
            encoderResourcePool.ReturnDocEncoderPair(pair);
        }
    }

    /**
     * The field's schema is a union whose first branch is a map. Its value type is the array
     * schema, for example the array of booleans under boolean_a.
     */
    private static Schema getDetailedArraySchema(Schema docSchema, String arrayFieldName) {
        return docSchema.getField(arrayFieldName).schema().getTypes().get(0).getValueType();
    }

    /**
     * Encodes a flat map as "key&eqlvalue&splt" per entry. "&" is first replaced by "&amp", so a
     * literal "&eql" or "&splt" in the data cannot be read as a separator. Example: {a=x&y} gives
     * "a&eqlx&ampy&splt". Keys and values are written with toString().
     */
    public static String transferStructMap2String(Map map) {
        StringBuilder sb = new StringBuilder();
        Iterator itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            sb.append(entry.getKey().toString().replace("&", "&amp")).append("&eql").append(entry.getValue().toString().replace("&", "&amp")).append("&splt");
        }
        return sb.toString();
    }

    /**
     * This is the inverse of transferStructMap2String. Example: "a&eqlx&ampy&splt" gives {a=x&y}.
     * "k&eql" yields k mapped to "", because split drops the trailing empty part. A segment with
     * more than one "&eql" is dropped. A repeated key keeps the last value.
     */
    public static HashMap<String, String> transferString2StructMap(String str) {
        HashMap<String, String> map = new HashMap<>();
        String[] lines = str.split("&splt");
        for (String line : lines) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            String[] dvd = line.split("&eql");
            if (dvd.length == 2) {
                map.put(dvd[0].replace("&amp", "&"), dvd[1].replace("&amp", "&"));
            } else if (dvd.length == 1) {
                map.put(dvd[0].replace("&amp", "&"), "");
            }
        }
        return map;
    }

    /**
     * Converts each field string by the field's detail type. An empty strMap returns an empty map
     * even when typemap is null, because the checks run inside the loop. Boolean.parseBoolean
     * never throws: anything other than "true", in any case, gives false.
     */
    public static HashMap<String, Object> transferStructStringMap2StructTypedMap(HashMap<String, String> strMap, HashMap<String, REFieldType> typemap) throws REFormatterException {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, String> entry : strMap.entrySet()) {
            try {
                if (typemap == null) {
                    throw new REFormatterException("cannot get typemap.");
                }
                // A field that has no detail type fails the whole conversion instead of being
                // passed through as a string.
                if (!typemap.containsKey(entry.getKey())) {
                    throw new REFormatterException("column name not in type map. name:" + entry.getKey() + "typemap: " + typemap);
                }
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
                    // Only scalar detail types are supported. List, Doc, Binary and struct types
                    // throw.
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
     * Writes the outer docs record: doc_set holds each encoded row as a byte buffer, doc_desc maps
     * each column name to its tag, and the schema name and optional user_desc are added. The
     * pooled docs writer and buffer are returned in the finally.
     */
    public static byte[] FormatAvroRecords2DocsBytes(String schemaName,
            List<byte[]> formattedRecords,
            HashMap<Integer, String> parameterNames,
            HashMap<Integer, REFieldType> parameterTypes,
            Map<String, String> userDesc) throws REFormatterException {

        EncoderPool.EncoderPair pair = encoderResourcePool.BorrowDocsEncoderPair();
        Schema schema = pair.schema;
        DatumWriter<GenericRecord> writer = pair.writer;
        ByteArrayOutputStream encodeOutputStreamBuffer = pair.encodeOutputStreamBuffer;

        try {
            encodeOutputStreamBuffer.reset();
            // The summed byte length is used only as the array's initial capacity. The array gets
            // one element per formatted record.
            int capacity = 0;
            for (byte[] rec : formattedRecords) {
                capacity += rec.length;
            }
            GenericArray docSet = new GenericData.Array<>(capacity, schema.getField(DOC_SET_FIELD_NAME).schema());
            for (byte[] rec : formattedRecords) {
                docSet.add(ByteBuffer.wrap(rec));
            }
            // doc_desc is keyed by column name, so two indices with the same name collapse into
            // one entry, and only the last one iterated is kept.
            HashMap<String, String> docDesc = new HashMap(parameterNames.size());
            for (Map.Entry<Integer, String> entry : parameterNames.entrySet()) {
                docDesc.put(entry.getValue(), TransferSqlType2AvroType(entry.getValue(), parameterTypes.get(entry.getKey())));
            }
            BinaryEncoder encoder = new EncoderFactory().binaryEncoder(encodeOutputStreamBuffer, null);
            GenericRecord docsRecord = new GenericData.Record(schema);
            // A null schema name is written as "", which decode reads back as "".
            if (schemaName != null) {
                docsRecord.put(SCHEMA_NAME_FIELD_NAME, schemaName);
            } else {
                docsRecord.put(SCHEMA_NAME_FIELD_NAME, "");
            }
            docsRecord.put(DOC_SET_FIELD_NAME, docSet);
            docsRecord.put(DOC_DESC_FIELD_NAME, docDesc);
            // user_desc is written only when it has entries, so both a null and an empty map
            // decode as an unset userDesc.
            if (userDesc != null && !userDesc.isEmpty()) {
                docsRecord.put(USER_DESC_FIELD_NAME, userDesc);
            }
            writer.write(docsRecord, encoder);
            encoder.flush();
            return encodeOutputStreamBuffer.toByteArray();
        } catch (IOException ex) {
            throw new REFormatterException("cannot format avro records to a docset!", ex);
        } finally {
            encodeOutputStreamBuffer.reset();
            encoderResourcePool.ReturnDocsEncoderPair(pair);
        }
    }

    /**
     * Builds a column's doc_desc tag. For example, a Struct column p whose detail is {x=Int}
     * becomes "struct_s" followed by "x&eql", Int's getTypeIndex() and "&splt". The detail is read
     * from the shared enum constant under colName, so it must be registered there before encoding.
     */
    public static String TransferSqlType2AvroType(String colName, REFieldType sqlType) {
        switch (sqlType) {
            case Struct:
            case Structs:
                return avroTypeTransferMap.get(sqlType) + transferStructType2String(sqlType.getDetail(colName));
            default:
                return avroTypeTransferMap.get(sqlType);
        }
    }

    /**
     * Only keys need escaping, because values are integer type indexes. The output is the suffix
     * decode reads from index 8 of a struct tag.
     */
    public static String transferStructType2String(Map<String, REFieldType> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, REFieldType> entry : map.entrySet()) {
            sb.append(entry.getKey().replace("&", "&amp")).append("&eql").append(entry.getValue().getTypeIndex()).append("&splt");
        }
        return sb.toString();
    }

    /**
     * Inverse of transferStructType2String. Segments without exactly one "&eql" are skipped, and a
     * non-numeric index throws NumberFormatException to the caller.
     */
    public static HashMap<String, REFieldType> transferString2StructTypes(String str) {
        HashMap<String, REFieldType> map = new HashMap<>();
        String[] lines = str.split("&splt");
        for (String line : lines) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            String[] dvd = line.split("&eql");
            if (dvd.length == 2) {
                map.put(dvd[0].replace("&amp", "&"), REFieldType.getType(Integer.parseInt(dvd[1])));
            }
        }
        return map;
    }

    /**
     * Keeps one free list each for docs and doc writer pairs, plus a set of the pairs this pool
     * created. Borrow pops the head of the list or builds a new pair when it is empty. Return
     * re-queues only pairs that are still in the set. After a protocol setter clears the set,
     * pairs built for the old schema are therefore dropped on return instead of being reused.
     */
    static class EncoderPool {

        /**
         * Each pair owns its output buffer, so two borrowers never write into the same buffer.
         */
        static class EncoderPair {

            public DatumWriter<GenericRecord> writer;
            public Schema schema;
            public ByteArrayOutputStream encodeOutputStreamBuffer;

            public EncoderPair(DatumWriter<GenericRecord> writer, Schema schema) {
                this.writer = writer;
                this.schema = schema;
                this.encodeOutputStreamBuffer = new ByteArrayOutputStream();
            }
        }
        private String docProtocol;
        private String docProtocolName;
        private String docsProtocol;
        private String docsProtocolName;
        private final LinkedList<EncoderPair> docsEncoderPool;
        private final LinkedList<EncoderPair> docEncoderPool;
        private final HashSet<EncoderPair> docEncoderInstances;
        private final HashSet<EncoderPair> docsEncoderInstances;

        public EncoderPool(String docsProtocol, String docsProtocolName,
                String docProtocol, String docProtocolName) {
            this.docsProtocol = docsProtocol;
            this.docsProtocolName = docsProtocolName;
            this.docProtocol = docProtocol;
            this.docProtocolName = docProtocolName;
            this.docsEncoderPool = new LinkedList<>();
            this.docEncoderPool = new LinkedList<>();
            this.docsEncoderInstances = new HashSet<>();
            this.docEncoderInstances = new HashSet<>();
        }

        /**
         * Runs under both the pool's lock and the list's lock. The protocol setters lock only the
         * list. Parsing a protocol when the list is empty also happens under the pool lock, so
         * concurrent first borrows are serialized.
         */
        public synchronized EncoderPair BorrowDocsEncoderPair() {
            try {
                synchronized (docsEncoderPool) {
                    return docsEncoderPool.removeFirst();
                }
            } catch (NoSuchElementException ex) {
                // A new pair is recorded in the instance set so that the matching Return accepts
                // it back into the free list.
                Schema schema = Protocol.parse(getDocsProtocol()).getType(getDocsProtocolName());
                EncoderPair pair = new EncoderPair(new GenericDatumWriter<GenericRecord>(schema), schema);
                this.docsEncoderInstances.add(pair);
                return pair;
            }
        }

        /**
         * A pair missing from the instance set is simply not re-queued. This covers a pair built
         * before a protocol change or one that some other pool created.
         */
        public synchronized void ReturnDocsEncoderPair(EncoderPair pair) {
            if (this.docsEncoderInstances.contains(pair)) {
                synchronized (docsEncoderPool) {
                    docsEncoderPool.add(pair);
                }
            }
        }

        /**
         * Same as BorrowDocsEncoderPair, but for the inner doc schema.
         */
        public synchronized EncoderPair BorrowDocEncoderPair() {
            try {
                synchronized (docEncoderPool) {
                    return docEncoderPool.removeFirst();
                }
            } catch (NoSuchElementException ex) {
                Schema schema = Protocol.parse(getDocProtocol()).getType(getDocProtocolName());
                EncoderPair pair = new EncoderPair(new GenericDatumWriter<GenericRecord>(schema), schema);
                this.docEncoderInstances.add(pair);
                return pair;
            }
        }

        /**
         * Same as ReturnDocsEncoderPair, but for doc pairs.
         */
        public synchronized void ReturnDocEncoderPair(EncoderPair pair) {
            if (this.docEncoderInstances.contains(pair)) {
                synchronized (docEncoderPool) {
                    docEncoderPool.add(pair);
                }
            }
        }

        public String getDocProtocol() {
            return docProtocol;
        }

        /**
         * Changing the doc protocol empties the free list and the instance set. The next borrow
         * then parses the new protocol, and pairs still out on loan are discarded when they come
         * back.
         */
        public void setDocProtocol(String docProtocol) {
            this.docProtocol = docProtocol;
            synchronized (this.docEncoderPool) {
                this.docEncoderPool.clear();
            }
            this.docEncoderInstances.clear();
        }

        public String getDocProtocolName() {
            return docProtocolName;
        }

        /**
         * Same reset as setDocProtocol: a new type name invalidates every existing doc pair.
         */
        public void setDocProtocolName(String docProtocolName) {
            this.docProtocolName = docProtocolName;
            synchronized (this.docEncoderPool) {
                this.docEncoderPool.clear();
            }
            this.docEncoderInstances.clear();
        }

        public String getDocsProtocol() {
            return docsProtocol;
        }

        /**
         * Empties the docs free list and instance set, so docs pairs for the old protocol are
         * neither lent nor re-queued.
         */
        public void setDocsProtocol(String docsProtocol) {
            this.docsProtocol = docsProtocol;
            synchronized (this.docsEncoderPool) {
                this.docsEncoderPool.clear();
            }
            this.docsEncoderInstances.clear();
        }

        public String getDocsProtocolName() {
            return docsProtocolName;
        }

        /**
         * Same reset as setDocsProtocol, applied when the docs type name changes.
         */
        public void setDocsProtocolName(String docsProtocolName) {
            this.docsProtocolName = docsProtocolName;
            synchronized (this.docsEncoderPool) {
                this.docsEncoderPool.clear();
            }
            this.docsEncoderInstances.clear();
        }
    }

    /**
     * Has the same borrow, return and reset rules as EncoderPool, but lends reader and schema
     * pairs. Callers read into their own streams, so the pairs carry no buffer.
     */
    static class DecoderPool {

        /**
         * The reader was built for this exact schema. decode uses both to read records of that
         * schema.
         */
        static class DecoderPair {

            public GenericDatumReader<GenericRecord> reader;
            public Schema schema;

            public DecoderPair(GenericDatumReader<GenericRecord> docReader, Schema schema) {
                this.reader = docReader;
                this.schema = schema;
            }
        }
        private String docProtocol;
        private String docProtocolName;
        private String docsProtocol;
        private String docsProtocolName;
        private final LinkedList<DecoderPair> docsDecoderPool;
        private final LinkedList<DecoderPair> docDecoderPool;
        private final HashSet<DecoderPair> docDecoderInstances;
        private final HashSet<DecoderPair> docsDecoderInstances;

        public DecoderPool(String docsProtocol, String docsProtocolName,
                String docProtocol, String docProtocolName) {
            this.docsProtocol = docsProtocol;
            this.docsProtocolName = docsProtocolName;
            this.docProtocol = docProtocol;
            this.docProtocolName = docProtocolName;
            this.docsDecoderPool = new LinkedList<>();
            this.docDecoderPool = new LinkedList<>();
            this.docsDecoderInstances = new HashSet<>();
            this.docDecoderInstances = new HashSet<>();
        }

        /**
         * Pops a free docs reader or parses the docs protocol to build one. This runs under the
         * same two locks as the encoder pool's borrow.
         */
        public synchronized DecoderPair BorrowDocsDecoderPair() {
            try {
                synchronized (docsDecoderPool) {
                    return docsDecoderPool.removeFirst();
                }
            } catch (NoSuchElementException ex) {
                Schema schema = Protocol.parse(getDocsProtocol()).getType(getDocsProtocolName());
                DecoderPair pair = new DecoderPair(new GenericDatumReader<GenericRecord>(schema), schema);
                this.docsDecoderInstances.add(pair);
                return pair;
            }
        }

        /**
         * Re-queues only readers that this pool created since the last docs protocol change.
         */
        public synchronized void ReturnDocsDecoderPair(DecoderPair pair) {
            if (this.docsDecoderInstances.contains(pair)) {
                synchronized (docsDecoderPool) {
                    docsDecoderPool.add(pair);
                }
            }
        }

        /**
         * Same as BorrowDocsDecoderPair, but for the inner doc schema that each row is read with.
         */
        public synchronized DecoderPair BorrowDocDecoderPair() {
            try {
                synchronized (docDecoderPool) {
                    return docDecoderPool.removeFirst();
                }
            } catch (NoSuchElementException ex) {
                Schema schema = Protocol.parse(getDocProtocol()).getType(getDocProtocolName());
                DecoderPair pair = new DecoderPair(new GenericDatumReader<GenericRecord>(schema), schema);
                this.docDecoderInstances.add(pair);
                return pair;
            }
        }

        /**
         * Doc readers built before the last doc protocol change are dropped here instead of being
         * reused.
         */
        public synchronized void ReturnDocDecoderPair(DecoderPair pair) {
            if (this.docDecoderInstances.contains(pair)) {
                synchronized (docDecoderPool) {
                    docDecoderPool.add(pair);
                }
            }
        }

        public String getDocProtocol() {
            return docProtocol;
        }

        /**
         * Empties the doc free list and instance set, so the next borrow parses the new protocol.
         */
        public void setDocProtocol(String docProtocol) {
            this.docProtocol = docProtocol;
            synchronized (this.docDecoderPool) {
                this.docDecoderPool.clear();
            }
            this.docDecoderInstances.clear();
        }

        public String getDocProtocolName() {
            return docProtocolName;
        }

        /**
         * A new doc type name invalidates every existing doc reader, in the same way as
         * setDocProtocol.
         */
        public void setDocProtocolName(String docProtocolName) {
            this.docProtocolName = docProtocolName;
            synchronized (this.docDecoderPool) {
                this.docDecoderPool.clear();
            }
            this.docDecoderInstances.clear();
        }

        public String getDocsProtocol() {
            return docsProtocol;
        }

        /**
         * Resets the docs free list and instance set, so outstanding docs readers are discarded
         * when returned.
         */
        public void setDocsProtocol(String docsProtocol) {
            this.docsProtocol = docsProtocol;
            synchronized (this.docsDecoderPool) {
                this.docsDecoderPool.clear();
            }
            this.docsDecoderInstances.clear();
        }

        public String getDocsProtocolName() {
            return docsProtocolName;
        }

        /**
         * Same reset as setDocsProtocol, applied when the docs type name changes.
         */
        public void setDocsProtocolName(String docsProtocolName) {
            this.docsProtocolName = docsProtocolName;
            synchronized (this.docsDecoderPool) {
                this.docsDecoderPool.clear();
            }
            this.docsDecoderInstances.clear();
        }
    }
}
