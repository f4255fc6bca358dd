/*
 * Checks that REAvroFormatter.encode followed by decode keeps a pac's schema name, user
 * description, strictness and every record, and that decode refuses bytes that are not an encoded
 * batch. record builds a row with every scalar type and two arrays, and plain turns records into
 * maps of plain Java values so rows can be compared with equals; the connector tests use both
 * helpers too.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REArray;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REBinary;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REBoolean;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REDouble;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REFloat;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REInt;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.RELong;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REString;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REStruct;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REPac;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.RERecord;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REValue;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import org.junit.Test;

public class REAvroFormatterTest {

    private final REAvroFormatter formatter = new REAvroFormatter();

    /**
     * A record holding one value of every scalar type and int and string arrays.
     */
    public static RERecord record(int n) {
        RERecord rec = new RERecord();
        rec.set("i", new REInt(n));
        // Multiplying by 10,000,000,000 goes past the int range when n is 1 or more: n = 1 gives
        // 10,000,000,000, above 2,147,483,647, so the value only fits in a long.
        rec.set("l", new RELong(n * 10_000_000_000L));
        rec.set("f", new REFloat(n + 0.5f));
        rec.set("d", new REDouble(n + 0.25));
        // Even rows get true and odd rows get false, so a run of rows carries both boolean values.
        rec.set("b", new REBoolean(n % 2 == 0));
        rec.set("s", new REString("row " + n));
        rec.set("bin", new REBinary(new byte[]{(byte) n, 2, 3}));
        rec.set("is", REArray.of(Arrays.asList(new REInt(n), new REInt(n + 1))));
        rec.set("ss", REArray.of(Arrays.asList(new REString("a" + n), new REString("b&c"))));
        return rec;
    }

    /**
     * Field name to plain Java value, arrays as lists and bytes as ByteBuffer, so rows compare
     * with equals.
     */
    public static Map<String, Object> plain(RERecord rec) {
        // Collectors.toMap throws on a duplicate key, so each record's field names must be
        // distinct, as record's are.
        return rec.stream().collect(Collectors.toMap(RERecord.Field::getKey, f -> plain(f.getValue())));
    }

    private static Object plain(REValue value) {
        Object v = value.getValue();
        if (v instanceof List) {
            // Array elements are REValues themselves, so each one is made plain in turn.
            return ((List<REValue>) v).stream().map(REAvroFormatterTest::plain).collect(Collectors.toList());
        }
        // byte[] equals compares identity, while ByteBuffer compares contents, so equal bytes
        // count as equal.
        return v instanceof byte[] ? ByteBuffer.wrap((byte[]) v) : v;
    }

    public static List<Map<String, Object>> plain(REPac pac) {
        return pac.getRecs().stream().map(REAvroFormatterTest::plain).collect(Collectors.toList());
    }

    @Test
    public void strictPacRoundTrips() throws Exception {
        REPac pac = new REPac(true);
        pac.setDocSchemaName("schema");
        pac.setUserDesc("owner", "tests");
        for (int n = 0; n < 3; n++) {
            RERecord rec = record(n);
            Map<String, Object> struct = new HashMap<>();
            // Each row's struct holds a string, an int and a boolean, so it carries values of
            // mixed types.
            struct.put("city", "x&eql" + n);
            struct.put("zip", n);
            struct.put("ok", true);
            rec.set("st", new REStruct(struct));
            pac.addRecord(rec);
        }

        REPac back = formatter.decode(formatter.encode(pac));

        // A strict pac comes back strict, and the decoded pac keeps the same schema name and user
        // description.
        assertTrue(back.strict());
        assertEquals("schema", back.getDocSchemaName());
        assertEquals(pac.getUserDesc(), back.getUserDesc());
        assertEquals(plain(pac), plain(back));
    }

    @Test
    public void nonStrictPacRoundTrips() throws Exception {
        REPac pac = new REPac();
        pac.addRecord(record(1));
        RERecord withNull = record(2);
        // After setNull, "s" is expected to be gone after the round trip, so the second expected
        // row is record(2) with "s" removed.
        withNull.setNull("s", REFieldType.String);
        pac.addRecord(withNull);

        REPac back = formatter.decode(formatter.encode(pac));

        assertFalse(back.strict());
        Map<String, Object> unset = plain(record(2));
        unset.remove("s");
        assertEquals(Arrays.asList(plain(record(1)), unset), plain(back));
    }

    @Test
    public void bytesThatAreNoPayloadAreRefused() {
        try {
            // fail throws AssertionError, which the catch of REFormatterException does not catch,
            // so the test passes only if decode throws that exception.
            formatter.decode("no avro docs here".getBytes());
            fail();
        } catch (REFormatterException expected) {
        }
    }
}
