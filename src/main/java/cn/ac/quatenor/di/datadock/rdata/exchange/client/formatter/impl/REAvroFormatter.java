/*
 * Converts an REPac to Avro binary and back using two schemas from REAvroProtocols. The outer
 * envelope schema holds the schema name, the user description, a doc_desc map of column type tags
 * and a doc_set of bytes. The per-record schema has one field per type location such as "int_s" or
 * "string_a", each a map from column name to value. encodePac encodes every record on its own with
 * encodeRec and wraps the results into doc_set; decodePac reads the envelope, then the records. A
 * non-empty doc_desc marks a strict pac, where only described columns are read and struct columns
 * are rebuilt from "&eql"/"&splt" strings through detail maps that decodeType stores on the pac
 * before any record is decoded; without it every location is scanned and struct data comes back as
 * plain strings, with Avro writers and readers taken from static pools shared by all calls.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REArray;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REPac;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.RERecord;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REValue;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.REFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.util.Utf8;

/**
 * Instances hold no state of their own; encode and decode only delegate to the static methods, so
 * any number of instances behave alike.
 */
public class REAvroFormatter implements REFormatter<REPac> {
    
    /**
     * Each tag names both a record-schema location and a doc_desc entry; "_s" marks a single value
     * and "_a" an array, and decodePac relies on struct tags being the only ones with 'u' at index
     * 3 and on the suffix letter sitting at index 7.
     */
    private static final HashMap<REFieldType, String> TYPE_ENCODE_MAP;

    /**
     * Exact inverse of TYPE_ENCODE_MAP; decodeRecs walks its 18 entries as the full list of record
     * locations to scan.
     */
    private static final HashMap<String, REFieldType> TYPE_DECODE_MAP;

    /**
     * Shared by every encode call on every instance; encodePac and encodeRec hand each borrowed
     * pair back in their finally blocks.
     */
    private static final REAvroProtocols.EncoderPool ENCODER_POOL ;

    /**
     * Decoder pairs are borrowed in try-with-resources, so their close runs whether or not reading
     * succeeds.
     */
    private static final REAvroProtocols.DecoderPool DECODER_POOL ;

    static {

        // The two maps must stay in step: a type added to only one of them can be written but not
        // read back, or the reverse.
        TYPE_ENCODE_MAP = new HashMap<REFieldType, String>(18);
        TYPE_ENCODE_MAP.put(REFieldType.Boolean, "boolean_s");
        TYPE_ENCODE_MAP.put(REFieldType.Booleans, "boolean_a");
        TYPE_ENCODE_MAP.put(REFieldType.Int, "int_s");
        TYPE_ENCODE_MAP.put(REFieldType.Ints, "int_a");
        TYPE_ENCODE_MAP.put(REFieldType.Long, "long_s");
        TYPE_ENCODE_MAP.put(REFieldType.Longs, "long_a");
        TYPE_ENCODE_MAP.put(REFieldType.Float, "float_s");
        TYPE_ENCODE_MAP.put(REFieldType.Floats, "float_a");
        TYPE_ENCODE_MAP.put(REFieldType.Double, "double_s");
        TYPE_ENCODE_MAP.put(REFieldType.Doubles, "double_a");
        TYPE_ENCODE_MAP.put(REFieldType.Binary, "bytes_s");
        TYPE_ENCODE_MAP.put(REFieldType.Binaries, "bytes_a");
        TYPE_ENCODE_MAP.put(REFieldType.String, "string_s");
        TYPE_ENCODE_MAP.put(REFieldType.Strings, "string_a");
        TYPE_ENCODE_MAP.put(REFieldType.Doc, "doc_s");
        TYPE_ENCODE_MAP.put(REFieldType.Docs, "doc_a");
        TYPE_ENCODE_MAP.put(REFieldType.Struct, "struct_s");
        TYPE_ENCODE_MAP.put(REFieldType.Structs, "struct_a");

        TYPE_DECODE_MAP = new HashMap<String, REFieldType>(18);
        TYPE_DECODE_MAP.put("boolean_s", REFieldType.Boolean);
        TYPE_DECODE_MAP.put("boolean_a", REFieldType.Booleans);
        TYPE_DECODE_MAP.put("int_s", REFieldType.Int);
        TYPE_DECODE_MAP.put("int_a", REFieldType.Ints);
        TYPE_DECODE_MAP.put("long_s", REFieldType.Long);
        TYPE_DECODE_MAP.put("long_a", REFieldType.Longs);
        TYPE_DECODE_MAP.put("float_s", REFieldType.Float);
        TYPE_DECODE_MAP.put("float_a", REFieldType.Floats);
        TYPE_DECODE_MAP.put("double_s", REFieldType.Double);
        TYPE_DECODE_MAP.put("double_a", REFieldType.Doubles);
        TYPE_DECODE_MAP.put("bytes_s", REFieldType.Binary);
        TYPE_DECODE_MAP.put("bytes_a", REFieldType.Binaries);
        TYPE_DECODE_MAP.put("string_s", REFieldType.String);
        TYPE_DECODE_MAP.put("string_a", REFieldType.Strings);
        TYPE_DECODE_MAP.put("doc_s", REFieldType.Doc);
        TYPE_DECODE_MAP.put("doc_a", REFieldType.Docs);
        TYPE_DECODE_MAP.put("struct_s", REFieldType.Struct);
        TYPE_DECODE_MAP.put("struct_a", REFieldType.Structs);
        
        ENCODER_POOL = new REAvroProtocols.EncoderPool();
        DECODER_POOL = new REAvroProtocols.DecoderPool();

    }

    @Override
    public byte[] encode(REPac pac) throws REFormatterException {
        return REAvroFormatter.encodePac(pac);
    }

    @Override
    public REPac decode(byte[] buf) throws REFormatterException {
        return REAvroFormatter.decodePac(buf);
    }

    public static byte[] encodePac(REPac pac) throws  REFormatterException {
        // This pair carries the envelope schema; encodeRec borrows a separate Doc pair for each
        // record, so one call holds two pairs at once.
        REAvroProtocols.EncoderPool.EncoderPair pair = ENCODER_POOL.BorrowDocsEncoderPair();
        Schema schema = pair.schema;
        DatumWriter<GenericRecord> writer = pair.writer;

        ByteArrayOutputStream encodeOutputStreamBuffer = new ByteArrayOutputStream();
        try {

            // Records are encoded first and in pac order, so doc_set keeps the order that
            // decodeRecs and decodeStrictRecs later return.
            List<ByteBuffer> list = new ArrayList<>(pac.getRecs().size());
            for (RERecord r : pac.getRecs()) {
                list.add(ByteBuffer.wrap(encodeRec(r)));
            }
            // The array is built against the doc_set field's own schema, taken from the envelope
            // schema.
            GenericArray docSet = new GenericData.Array(schema.getField(REAvroProtocols.getDocSetField()).schema(), list);
            HashMap<String, String> docDesc = new HashMap<>();
            // Only a strict pac writes type tags; a non-strict pac, or a strict one with no
            // default types, writes an empty map, which decodePac reads back as non-strict.
            if (pac.strict()) {
                pac.getDefaultTypes().forEach((k, t) -> docDesc.put(k, encodeType(k, t, pac)));
            }

            // A null reuse argument gives a fresh buffered encoder per call; the flush after
            // writing moves its buffered bytes into the stream before toByteArray reads it.
            BinaryEncoder encoder = new EncoderFactory().binaryEncoder(encodeOutputStreamBuffer, null);

            GenericRecord record = new GenericData.Record(schema);
            // A null schema name or user description is written as "" or an empty map, so the
            // envelope never carries null for either.
            record.put(REAvroProtocols.getSchemaNameField(), Optional.ofNullable(pac.getDocSchemaName()).orElse(""));
            record.put(REAvroProtocols.getDocSetField(), docSet);
            record.put(REAvroProtocols.getDocDescField(), docDesc);
            record.put(REAvroProtocols.getUserDescField(), Optional.ofNullable(pac.getUserDesc()).orElse(new HashMap<>()));

            writer.write(record, encoder);
            encoder.flush();

            return encodeOutputStreamBuffer.toByteArray();
        } catch (IOException ex) {
            throw new REFormatterException("cannot format avro records to a docset!", ex);
        } finally {
            // toByteArray has already copied the bytes, so resetting only clears the local stream
            // before the pair returns to the pool.
            encodeOutputStreamBuffer.reset();
            ENCODER_POOL.ReturnDocsEncoderPair(pair);
        }
    }

    private static byte[] encodeRec(RERecord rec) throws  REFormatterException {

        // The cache splits the record into single-value and array column maps keyed by field type,
        // which feed the two loops below.
        FormatRecCache cache = new FormatRecCache();
        cache.set(rec);

        REAvroProtocols.EncoderPool.EncoderPair pair = ENCODER_POOL.BorrowDocEncoderPair();
        Schema schema = pair.schema;
        DatumWriter<GenericRecord> writer = pair.writer;
        
        ByteArrayOutputStream encodeOutputStreamBuffer = new ByteArrayOutputStream();
        
        try {

            BinaryEncoder encoder = new EncoderFactory().binaryEncoder(encodeOutputStreamBuffer, null);

            GenericRecord record = new GenericData.Record(schema);
            HashMap<REFieldType, HashMap> cachedMap = cache.getSingleMap();
            cachedMap.forEach((type, colMap) -> record.put(encodeSchemaLoc(type, false), colMap));

            cachedMap = cache.getArrayMap();
            cachedMap.forEach((type, colMap) -> record.put(encodeSchemaLoc(type, true), colMap));

            writer.write(record, encoder);
            encoder.flush();

            return encodeOutputStreamBuffer.toByteArray();

        } catch (IOException ex) {
            // The message carries the record's toString so the failing record can be identified.
            throw new REFormatterException("can not format record to avro ,record:" + rec, ex);
        } finally {
            encodeOutputStreamBuffer.reset();
            ENCODER_POOL.ReturnDocEncoderPair(pair);
        }
    }

    // Struct values are stored in the string locations of the record schema.
    private static String encodeSchemaLoc(REFieldType type, boolean isArray) {
        if (type == REFieldType.Struct || type == REFieldType.Structs) {
            type = REFieldType.String;
        }
        // Example: Structs with isArray true first becomes String, then String.getArrayType() is
        // looked up, so struct arrays share the location of string arrays.
        REFieldType actualType = isArray ? type.getArrayType() : type.getBasicType();
        return TYPE_ENCODE_MAP.get(actualType);
    }

    // Struct types carry their detail as "name&eqlTypeIndex&splt" pairs after the type tag.
    private static String encodeType(String col, REFieldType type, REPac pac) {
        // Example: column p of type Struct with detail {a: Int} gives "struct_s" followed by
        // "a&eql", Int's type index and "&splt", with one more pair per further detail entry.
        switch (type) {
            case Struct:
            case Structs:
                StringBuilder sb = new StringBuilder(TYPE_ENCODE_MAP.get(type));
                for (Entry<String, REFieldType> e : pac.getDetail(col).entrySet()) {
                    // Escaping "&" as "&amp" keeps a detail name holding "&eql" or "&splt" from
                    // splitting its pair; decodeType undoes the escape.
                    sb.append(e.getKey().replace("&", "&amp"))
                            .append("&eql")
                            .append(e.getValue().getTypeIndex())
                            .append("&splt");

                }
                return sb.toString();
            default:
                return TYPE_ENCODE_MAP.get(type);
        }
    }

    public static REPac decodePac(byte[] buf)  throws  REFormatterException {

        GenericRecord docsRecord; 
        // This pair holds the envelope schema; the per-record readers are borrowed later in
        // decodeRecs or decodeStrictRecs.
        try(REAvroProtocols.DecoderPool.DecoderPair decoderPair = DECODER_POOL.BorrowDocsDecoderPair()){
            Schema schema = decoderPair.schema;
            DatumReader<GenericRecord> reader = decoderPair.reader;

            ByteArrayInputStream docsbis = null;
            try {
                docsbis = new ByteArrayInputStream(buf);
                BinaryDecoder docsbd = new DecoderFactory().binaryDecoder(docsbis, null);
                docsRecord = new GenericData.Record(schema);
                // Any failure here, checked or unchecked, is wrapped with the same message.
                reader.read(docsRecord, docsbd);
            } catch (Exception ex) {
                throw new REFormatterException("cannot decode bytes to docset", ex);
            } finally {
                // Closing a ByteArrayInputStream releases nothing, so its IOException is ignored.
                if (docsbis != null) {
                    try {
                        docsbis.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }

        REPac pac = new REPac();
        // The schema name is read by its literal field name; an absent value gives "".
        pac.setDocSchemaName(Optional.ofNullable(docsRecord.get("doc_schema_name")).map((o1) -> o1.toString()).orElse(""));

        // Avro yields Utf8 keys and values, so both sides are turned into String; an absent field
        // gives an empty map.
        HashMap<String, String> userDesc = Optional.ofNullable(docsRecord.get(REAvroProtocols.getUserDescField())).map((o1) -> (Map<Utf8, Utf8>) o1)
                .map((m) -> m.entrySet().stream().collect(Collectors.toMap((e2) -> e2.getKey().toString(), (e2) -> e2.getValue().toString())))
                .map((m) -> new HashMap<String, String>(m)).orElse(new HashMap<String, String>());
        pac.setUserDesc(userDesc);
        // Only REFormatterException is rewrapped; unchecked errors, such as a ClassCastException
        // from the casts below, pass through unchanged.
        try {
            Map<Utf8, Utf8> docDesc = (Map<Utf8, Utf8>) docsRecord.get("doc_desc");
            GenericData.Array<GenericRecord> docsSet = (GenericData.Array<GenericRecord>) docsRecord.get("doc_set");
            // Strictness is inferred from doc_desc alone, not stored as a separate flag.
            if (docDesc == null || docDesc.isEmpty()) {
                pac.strict(false);
                pac.addRecords(decodeRecs(docsSet, pac));
            } else {
                pac.strict(true);
                HashMap<String, REFieldType> defaultTypeMap = new HashMap<>();
                HashMap<String, String> schemaLocMap = new HashMap<>();
                // decodeType must see the full tag first because it parses and stores the struct
                // detail on the pac; only afterwards is t cut down, e.g. "struct_a" plus detail
                // gives type Structs and location "string_a".
                docDesc.entrySet().stream().collect(Collectors.toMap((e2) -> e2.getKey().toString(), (e2) -> e2.getValue().toString())).forEach((k, t) -> {
                    defaultTypeMap.put(k, decodeType(k, t, pac));
                    // struct columns are read from the matching string location
                    if (t.charAt(3) == 'u') {
                        t = "string_" + t.charAt(7);
                    }
                    schemaLocMap.put(k, t);
                });
                // Types and struct details are both on the pac before decodeStrictRecs runs,
                // because decodeStrictValue reads details back from the pac.
                pac.setDefaultTypes(defaultTypeMap);
                List<RERecord> recs = decodeStrictRecs(docsSet, schemaLocMap, defaultTypeMap, pac);
                pac.addRecords(recs);
            } 
            
            return pac;
        }catch (REFormatterException e1){
            throw new REFormatterException("unknown error occur!", e1);
        }


    }

    private static List<RERecord> decodeRecs(GenericArray<GenericRecord> docsSet, REPac pac)  throws  REFormatterException {
        
        // A null or empty doc_set returns an empty list without borrowing a reader.
        if (docsSet == null || docsSet.size() <= 0) {
            return new ArrayList<>();
        }
        List<RERecord> rtn = new ArrayList<>();

        // One Doc reader is borrowed for the whole loop and reused for every record.
        try(REAvroProtocols.DecoderPool.DecoderPair decoderPair = DECODER_POOL.BorrowDocDecoderPair()){
            
            Schema schema = decoderPair.schema;
            DatumReader<GenericRecord> reader = decoderPair.reader;

            for (Object  buffer : docsSet) {
                GenericData.Record docRecord = new GenericData.Record(schema);
                ByteArrayInputStream docbis = new ByteArrayInputStream(((ByteBuffer)buffer).array());
                BinaryDecoder docbd = new DecoderFactory().binaryDecoder(docbis, null);
                try {
                    reader.read(docRecord, docbd);
                } catch(IOException ex){
                    // A record that fails to read fails the whole pac, so no record is lost
                    // unnoticed.
                    throw new REFormatterException("cannot decode a doc of the docset", ex);
                } finally {
                    try{
                        docbis.close();
                    } catch (IOException e1){}
                }

                RERecord record = new RERecord();

                // Each location is decoded by its own type, so struct columns, written under
                // string locations, come back here as REString values; non-empty doc_s or doc_a
                // maps fail in decodeStrictValue.
                for(Entry<String, REFieldType> e1:TYPE_DECODE_MAP.entrySet()){
                    String loc = e1.getKey();
                    REFieldType type = e1.getValue();
                    HashMap<Utf8, ?> container = (HashMap<Utf8, ?>)docRecord.get(loc);
                    if(container == null || container.isEmpty()){
                        continue;
                    }
                    for(Entry<Utf8, ?> entry : container.entrySet() ){
                        String name = entry.getKey().toString();
                        Object o = entry.getValue();
                        // A null value leaves the column unset on the record.
                        if(o == null){
                            continue;
                        }
                        // A name found in two locations is set twice and the last one, in HashMap
                        // iteration order, is kept.
                        record.set(name, decodeStrictValue(name, o, type, pac));
                    }
                }
                rtn.add(record);
            }
            return rtn;
        }


    }

    private static List<RERecord> decodeStrictRecs(GenericData.Array<GenericRecord> docsSet, 
            Map<String, String> schemaLocMap, Map<String, REFieldType> typeMap, REPac pac)  throws  REFormatterException  {

        if(docsSet == null || docsSet.size() <= 0){
            return new ArrayList<>();
        }
        List<RERecord> rtn = new ArrayList<>();
        try(REAvroProtocols.DecoderPool.DecoderPair decoderPair = DECODER_POOL.BorrowDocDecoderPair()){
            Schema schema = decoderPair.schema;
            DatumReader<GenericRecord> reader = decoderPair.reader;
            for (Object buffer : docsSet) {
                GenericRecord docRecord = new GenericData.Record(schema);
                ByteArrayInputStream docbis = new ByteArrayInputStream(((ByteBuffer) buffer).array());
                BinaryDecoder docbd = new DecoderFactory().binaryDecoder(docbis, null);
                try {
                    reader.read(docRecord, docbd);
                } catch (IOException ex) {
                    // A record that fails to read fails the whole pac, so no record is lost
                    // unnoticed.
                    throw new REFormatterException("cannot decode a doc of the docset", ex);
                } finally {
                    try {
                        docbis.close();
                    } catch (IOException e1) {
                    }
                }
                RERecord record = new RERecord();

                // group column names by their schema location
                HashMap<String, HashSet<String>> locNameMap = new HashMap<>();
                // Example: schemaLocMap {a=int_s, p=string_s, q=string_s} gives int_s to {a} and
                // string_s to {p, q}, so each location map is fetched once.
                schemaLocMap.values().stream().distinct().forEach((s) -> locNameMap.put(s, new HashSet<>()));
                schemaLocMap.forEach((n, l) -> locNameMap.get(l).add(n));

                for (Entry<String, HashSet<String>> e1 : locNameMap.entrySet()) {
                    String loc = e1.getKey();
                    HashSet<String> names = e1.getValue();
                    HashMap<Utf8, ?> container = (HashMap<Utf8, ?>) docRecord.get(loc);
                    // A location that was never written for this record is skipped.
                    if (container == null) {
                        continue;
                    }
                    for (String name : names) {
                        // Decoded map keys are Utf8, and Utf8 never equals a String, so the lookup
                        // key must be wrapped.
                        Object o = container.get(new Utf8(name));
                        // A column missing from this record is left unset rather than set to null.
                        if (o == null) {
                            continue;
                        }
                        // The type comes from doc_desc, not from the location, so a Struct column
                        // read from string_s is parsed by decodeStruct.
                        record.set(name, decodeStrictValue(name, o, typeMap.get(name), pac));
                    }

                }
                rtn.add(record);
            }
            return rtn;
        }

    }

    private static REValue decodeStrictValue(String name, Object o, REFieldType type, REPac pac) throws REFormatterException {

        try {
            switch (type) {
                case Boolean:
                case Int:
                case Long:
                case Float:
                case Double:
                    // REBasicValue.of wraps the decoded Java object as it is.
                    return REBasicValue.of(o);
                case Binary:
                    ByteBuffer bf = (ByteBuffer) o;
                    // Reads limit() bytes from the buffer's position and advances that position.
                    byte[] bs = new byte[bf.limit()];
                    bf.get(bs);
                    return new REBasicValue.REBinary(bs);
                case String:
                    // toString turns the decoded Utf8 into a String.
                    return new REBasicValue.REString(o.toString());
                case Struct:
                    // The detail stored by decodeType; a column without one gives null, which
                    // decodeStruct rejects.
                    Map<String, REFieldType> typemap = pac.getDetail(name);
                    HashMap<String, Object> map = decodeStruct(o.toString(), typemap);
                    return new REBasicValue.REStruct(map);
                case Strings:
                    // Each array is tagged with its element type from getBasicType.
                    REArray<REBasicValue.REString> a = new REArray<>(type.getBasicType());
                    a.addAll(((GenericArray<Utf8>) o)
                            .stream().map((u) -> u.toString())
                            .map(REBasicValue.REString::new).collect(Collectors.toList()));
                    return a;
                case Booleans:
                case Ints:
                case Longs:
                case Floats:
                case Doubles:
                    REArray a2 = new REArray<>(type.getBasicType());
                    a2.addAll(((GenericArray<?>) o).stream().map(REBasicValue::of).collect(Collectors.toList()));
                    return a2;
                case Binaries:
                    REArray a3 = new REArray<>(type.getBasicType());
                    a3.addAll(((GenericArray<ByteBuffer>)o).stream().map((u -> {
                        byte[] bs1 = new byte[u.limit()];
                        u.get(bs1);
                        return new REBasicValue.REBinary(bs1);})).collect(Collectors.toList()));
                    return a3;
                case Structs:
                    typemap = pac.getDetail(name);
                    REArray<REBasicValue.REStruct> array = new REArray<>(type.getBasicType());
                    for (Utf8 u : (GenericArray<Utf8>) o) {
                        map = decodeStruct(u.toString(), typemap);
                        array.add(new REBasicValue.REStruct(map));
                    }
                    return array;
                default:
                    // Doc, Docs and any other unlisted type end here.
                    throw new REFormatterException("strict mode don't support " + type);
            }
        } catch (REFormatterException ex){
            // Only formatter errors gain the column name and value; a ClassCastException from a
            // value of the wrong shape passes out unwrapped.
            throw new REFormatterException("cannot format record." +
                    "column name: " + name + ", value: " + o, ex);
        }

    }

    /**
     * Parses a struct value written with the same "&eql"/"&splt"/"&amp" delimiters as the detail
     * map. For example, "a&eql1&splt" with a: Int gives {a=1}, and "a&eql&splt" gives a = ""
     * before conversion. Pairs with more than one "&eql" are skipped.
     */
    private static HashMap<String, Object> decodeStruct(String str, Map<String, REFieldType> typemap) throws REFormatterException {

        // A struct column whose detail was never stored fails here.
        if (typemap == null) {
            throw new REFormatterException("cannot get typemap.");
        }

        HashMap<String, Object> map = new HashMap<>();
        // Example: "a&eql5&splt" splits to ["a&eql5"], since String.split drops trailing empty
        // strings; empty pieces from a leading or doubled "&splt" are skipped.
        for (String line : str.split("&splt")) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            String[] dvd = line.split("&eql");
            String key, value;
            switch (dvd.length) {
                case 1:
                    key = dvd[0].replace("&amp", "&");
                    value = "";
                    break;
                case 2:
                    key = dvd[0].replace("&amp", "&");
                    value = dvd[1].replace("&amp", "&");
                    break;
                default:
                    continue;
            }
            try {
                // An unknown name throws here, but the broad catch below rewraps it with the whole
                // string and type map.
                if(!typemap.containsKey(key)){
                    throw new REFormatterException("column name not in type map. "
                    + "name:"+key + ", typemap: " + typemap);
                }
                switch (typemap.get(key)) {
                    case Boolean:
                        // parseBoolean never throws: any text other than "true" in any letter
                        // case, including "", becomes false.
                        map.put(key, Boolean.parseBoolean(value));
                        break;
                    case Int:
                        map.put(key, Integer.parseInt(value));
                        break;
                    case Long:
                        map.put(key, Long.parseLong(value));
                        break;
                    case Float:
                        map.put(key, Float.parseFloat(value));
                        break;
                    case Double:
                        map.put(key, Double.parseDouble(value));
                        break;
                    case String:
                        map.put(key, value);
                        break;
                    default:
                        // Only scalar and String details are supported; any other detail type
                        // raises here.
                        throw new REFormatterException("detail type not supported ! detail name: "
                                + key + ", detail type:" + typemap.get(key));
                }
            } catch (NumberFormatException e) {
                // A number that does not parse, such as "" from "a&eql&splt" with a: Int, is
                // stored as null rather than failing the record.
                map.put(key, null);
            } catch (Exception e2){
                throw new REFormatterException("unknown formatter exception, " +
                        "value:"+str + ", typeMap: " + typemap, e2);
            }
        }
        return map;
    }

    private static REFieldType decodeType(String col, String s, REPac pac) {

        REFieldType rtn;

        // "struct_s"/"struct_a" followed by the encoded detail map
        if (s.charAt(3) == 'u') {
            // Index 7 is the suffix letter of "struct_s" or "struct_a"; the detail starts right
            // after it at index 8, e.g. "struct_s" then "a&eql" and an index then "&splt" leaves
            // "a&eql", the index and "&splt".
            rtn = s.charAt(7) == 's' ? REFieldType.Struct : REFieldType.Structs;
            String str = s.substring(8);
            HashMap<String, REFieldType> map = new HashMap<>();
            for (String line : str.split("&splt")) {
                if (line == null || line.isEmpty()) {
                    continue;
                }
                String[] dvd = line.split("&eql");
                // Pairs without exactly two parts are dropped; a non-numeric index throws
                // NumberFormatException, which decodePac does not catch.
                if(dvd.length != 2){
                    continue;
                }
                map.put(dvd[0].replace("&amp", "&"), 
                        REFieldType.getType(Integer.parseInt(dvd[1])));
            }
            // Stored on the pac as a side effect; decodeStrictValue later reads it through
            // getDetail.
            pac.setDetail(col, map);
        } else {
            // An unknown tag yields null.
            rtn = TYPE_DECODE_MAP.get(s);
        }
        return rtn;
    }

}
