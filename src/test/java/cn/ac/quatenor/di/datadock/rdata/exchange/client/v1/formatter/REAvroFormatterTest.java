/*
 * Tests the v1 Avro formatter by encoding rows that cover all eighteen field types and decoding
 * them again with both the formatter and DecodeTool. The shared NAMES and TYPES arrays define the
 * columns. row builds the raw values, message turns struct maps into strings and wraps the rows in
 * an REMessage, and rows/plain turn arrays and docs into lists and text so that sent and received
 * rows can be compared with equals. A further test checks that payloads from the other formatter,
 * or with a truncated doc, are refused with REFormatterException.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.formatter;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REInt;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REPac;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.RERecord;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl.REAvroProtocols;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.tools.DecodeTool;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.REMessage;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Protocol;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import org.junit.Test;

public class REAvroFormatterTest {

    /**
     * Column names that pair by position with TYPES, 18 entries each; message relies on index 14
     * being "st" and index 15 being "sts".
     */
    private static final String[] NAMES = {"b", "i", "l", "f", "d", "s", "bin", "bs", "is", "ls", "fs", "ds", "ss",
        "bins", "st", "sts", "doc", "docs"};
    private static final REFieldType[] TYPES = {REFieldType.Boolean, REFieldType.Int, REFieldType.Long,
        REFieldType.Float, REFieldType.Double, REFieldType.String, REFieldType.Binary, REFieldType.Booleans,
        REFieldType.Ints, REFieldType.Longs, REFieldType.Floats, REFieldType.Doubles, REFieldType.Strings,
        REFieldType.Binaries, REFieldType.Struct, REFieldType.Structs, REFieldType.Doc, REFieldType.Docs};
    /**
     * Avro record schema that every doc value is built on, taken from the default doc protocol.
     */
    private static final Schema DOC = Protocol.parse(REAvroProtocols.getDefaultDocProtocolString())
            .getType(REAvroProtocols.getDefaultDocProtocolName());

    static {
        // The Struct and Structs types carry their field detail on the shared enum constants and
        // are registered under the column names "st" and "sts", so a struct must have exactly the
        // keys city and zip; RESessionTest repeats this registration.
        HashMap<String, REFieldType> detail = new HashMap<>();
        detail.put("city", REFieldType.String);
        detail.put("zip", REFieldType.Int);
        REFieldType.Struct.setDetail("st", detail);
        REFieldType.Structs.setDetail("sts", detail);
    }

    private final REAvroFormatter formatter = new REAvroFormatter();

    public static Map<String, Object> struct(String city, int zip) {
        // A HashMap, so a struct compares by content with the one that comes back.
        Map<String, Object> map = new HashMap<>();
        map.put("city", city);
        map.put("zip", zip);
        return map;
    }

    /**
     * A row as the caller hands it in; struct values are given as maps and sent as their string
     * form.
     */
    private static Object[] row(int n) {
        // Values follow NAMES order; for row(1) the long is 3000000000, which is beyond int range,
        // the float is 1.5f, the double is 1.25 and the string is "s&1".
        return new Object[]{n % 2 == 0, n, n * 3_000_000_000L, n + 0.5f, n + 0.25, "s&" + n,
            new byte[]{(byte) n, 7}, new boolean[]{true, false}, new int[]{n, 2}, new long[]{n, 4L},
            new float[]{n, 1.5f}, new double[]{n, 2.5}, new String[]{"x" + n, "y"},
            new byte[][]{{1, (byte) n}, {}}, struct("c&eql" + n, n), new Map[]{struct("a", 1), struct("b", n)},
            doc(n), new GenericRecord[]{doc(n), doc(-n)}};
    }

    public static GenericRecord doc(int n) {
        GenericRecord doc = new GenericData.Record(DOC);
        doc.put("int_s", Collections.singletonMap("n", n));
        return doc;
    }

    private static REMessage message(Object[]... rows) {
        List<Object[]> data = new ArrayList<>();
        for (Object[] row : rows) {
            // A shallow clone, so the caller's row keeps its struct maps for the later comparison
            // while only the sent copy holds strings.
            Object[] sent = row.clone();
            // The all-null row has no structs, so index 14 is checked before converting, and
            // Arrays.stream on a null array would throw.
            if (sent[14] != null) {
                sent[14] = REAvroFormatter.transferStructMap2String((Map) sent[14]);
                sent[15] = Arrays.stream((Map[]) sent[15]).map(REAvroFormatter::transferStructMap2String)
                        .toArray(String[]::new);
            }
            data.add(sent);
        }
        // "schema" becomes the doc schema name that the first test reads back.
        return new REMessage(NAMES, TYPES, data, "schema", null);
    }

    /**
     * Column name to value, with every array turned into a list and every doc into its text, so
     * rows compare by content.
     */
    private static List<Map<String, Object>> rows(String[] names, List<Object[]> data) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] row : data) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                map.put(names[i], plain(row[i]));
            }
            rows.add(map);
        }
        return rows;
    }

    private static Object plain(Object o) {
        // Records are compared through toString, so a doc matches another doc only by its printed
        // content.
        if (o instanceof GenericRecord) {
            return o.toString();
        }
        // Scalars, maps and nulls pass through unchanged.
        if (o == null || !o.getClass().isArray()) {
            return o;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(o); i++) {
            // Recurses so that nested arrays also become lists; new byte[][]{{1,2},{}} becomes
            // [[1,2],[]].
            list.add(plain(Array.get(o, i)));
        }
        return list;
    }

    @Test
    public void messageRoundTripsThroughFormatterAndDecodeTool() throws Exception {
        // The third row is all nulls, so null handling in every column type is exercised too.
        Object[][] sent = {row(1), row(2), new Object[NAMES.length]};
        byte[] bytes = formatter.encode(message(sent));

        REMessage back = formatter.decode(bytes);
        assertEquals("schema", back.docSchemaName);
        assertEquals(rows(NAMES, Arrays.asList(sent)), rows(back.colNames, back.data));
        // DecodeTool reads the same bytes on its own path and must produce the same rows.
        REMessage decoded = DecodeTool.decode(bytes);
        assertEquals(rows(NAMES, Arrays.asList(sent)), rows(decoded.colNames, decoded.data));
    }

    @Test
    public void listOfMessagesGivesOnePayloadWithAllRows() throws Exception {
        // Two messages are encoded into one payload, and the rows come back in order: 1, 2, then
        // 3.
        REMessage back = formatter.decode(formatter.encode(Arrays.asList(message(row(1), row(2)), message(row(3)))));
        assertEquals(rows(NAMES, Arrays.asList(row(1), row(2), row(3))), rows(back.colNames, back.data));
    }

    @Test
    public void payloadsThatCannotBeReadWholeAreRefused() throws Exception {
        REPac pac = new REPac();
        RERecord rec = new RERecord();
        rec.set("i", new REInt(1));
        pac.addRecord(rec);
        // A payload from the other formatter, encoded from an REPac; the v1 formatter and
        // DecodeTool must both refuse it.
        byte[] bytes = new cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl.REAvroFormatter().encode(pac);
        assertThrows(REFormatterException.class, () -> formatter.decode(bytes));
        assertThrows(REFormatterException.class, () -> DecodeTool.decode(bytes));

        // one doc of the docset is cut short
        HashMap<Integer, String> names = new HashMap<>(Collections.singletonMap(0, "i"));
        HashMap<Integer, REFieldType> types = new HashMap<>(Collections.singletonMap(0, REFieldType.Int));
        // One Int column keyed by index 0 with the value 5, encoded as a single doc.
        byte[] doc = REAvroFormatter.FormatMap2AvroBytes(names, types, new HashMap<>(Collections.singletonMap(0, 5)));
        byte[] cut = REAvroFormatter.FormatAvroRecords2DocsBytes("schema",
                Arrays.asList(doc, Arrays.copyOf(doc, doc.length - 1)), names, types, null);
        assertThrows(REFormatterException.class, () -> formatter.decode(cut));
        assertThrows(REFormatterException.class, () -> DecodeTool.decode(cut));
        // The other formatter also refuses the truncated docset.
        assertThrows(REFormatterException.class,
                () -> new cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl.REAvroFormatter().decode(cut));
    }
}
