/*
 * Checks REPac's type rules: a strict pac keeps one type per field name and enforces it both when
 * records are added and on later sets to records it holds; a non-strict pac allows mixed types but
 * refuses structs; switching to strict re-checks the records already held. It also checks that an
 * REArray of Unknown element type takes the type of its first element.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.data;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REInt;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REString;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REStruct;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeConflictException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeException;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import org.junit.Test;

public class REPacTest {

    private static RERecord rec(String key, REValue value) {
        RERecord rec = new RERecord();
        rec.set(key, value);
        return rec;
    }

    @Test
    public void strictPacRefusesConflictingFieldType() {
        REPac pac = new REPac(true);
        pac.addRecord(rec("a", new REInt(1)));
        // "a" was an int in the first record, so a string "a" conflicts; the refused record is not
        // added and the pac still holds one.
        assertThrows(RETypeConflictException.class, () -> pac.addRecord(rec("a", new REString("x"))));
        assertEquals(1, pac.getRecs().size());
        // a record already in the pac is checked on every later set as well
        assertThrows(RETypeConflictException.class, () -> pac.getRecs().get(0).set("a", new REString("y")));
    }

    @Test
    public void nonStrictPacRefusesStructs() {
        // The no-argument constructor makes a non-strict pac, so "a" may be an int in one record
        // and a string in another.
        REPac pac = new REPac();
        pac.addRecord(rec("a", new REInt(1)));
        pac.addRecord(rec("a", new REString("x")));
        assertThrows(RETypeException.class,
                () -> pac.addRecord(rec("s", new REStruct(Collections.singletonMap("k", 1)))));
    }

    @Test
    public void switchingToStrictChecksHeldRecords() {
        REPac pac = new REPac();
        pac.addRecord(rec("a", new REInt(1)));
        pac.addRecord(rec("a", new REString("x")));
        // The two held records give "a" two types, so turning strictness on throws
        // RETypeConflictException.
        assertThrows(RETypeConflictException.class, () -> pac.strict(true));
    }

    @Test
    public void arrayTakesTypeOfFirstElementAndRefusesOthers() {
        // Unknown becomes Int at the first add; a later string is refused, and the array keeps its
        // one element.
        REArray<REValue> array = new REArray<>(REFieldType.Unknown);
        array.add(new REInt(1));
        assertEquals(REFieldType.Int, array.getElementType());
        assertThrows(RETypeException.class, () -> array.add(new REString("x")));
        assertEquals(1, array.getValue().size());
    }
}
