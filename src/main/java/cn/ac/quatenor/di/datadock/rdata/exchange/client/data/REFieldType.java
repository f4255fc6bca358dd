/*
 * Enumerates the field types of the exchange data, each tagged with a signed index that drives
 * every predicate. Positive indices below 100 are basic types, the negative of a basic index is
 * its array type, and an absolute index above 100 is Unknown. getType(int) maps an index back to a
 * constant, and getType(Class) maps a Java class, which REValue uses to type each value.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.data;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeException;

import java.util.List;
import java.util.Map;

public enum REFieldType {
    /**
     * Zero makes Base neither basic nor array; Record at 99 counts as basic, and Array at -99
     * counts as an array.
     */
    Base(0) ,
    Record(99) ,
    Array(-99) ,
    Boolean(1) ,
    Booleans(-1) ,
    Int(2) ,
    Ints(-2) ,
    Long(3) ,
    Longs(-3) ,
    Float(5) ,
    Floats(-5) ,
    Double(6) ,
    Doubles(-6) ,
    Binary(7) ,
    Binaries(-7) ,
    String(8) ,
    Strings(-8) ,
    Doc(9) ,    /*record*/
    Docs(-9) ,
    Struct(10) ,
    Structs(-10) ,
    Unknown(999) ,
    UnknownArray(-999) ;

    int idx;

    private REFieldType(int idx) {
        this.idx = idx;
    }

    public boolean isArray() {
        // Unknown is excluded first because UnknownArray's -999 is negative too.
        return !isUnknown() && getTypeIndex() < 0;
    }

    public boolean isRecord() {
        return this == Record;
    }

    public boolean isBasic() {
        return !isUnknown() && getTypeIndex() > 0;
    }

    public boolean isUnknown() {
        return Math.abs(getTypeIndex()) > 100;
    }

    public REFieldType getArrayType() {
        if (isBasic()) {
            // Example: Int is 2, so this looks up -2 and returns Ints; getType(int) lists no entry
            // for -99, so Record gives null.
            return REFieldType.getType( - this.idx);
        }
        return this;
    }

    public REFieldType getBasicType() {
        if (isArray()) {
            return REFieldType.getType( - this.idx);
        }
        return this;
    }

    public void requireBasic() {
        if (!isBasic()) {
            throw new RETypeException("only basic type can be wrapped. given: " + this);
        }
    }

    public boolean isSubTypeOf(REFieldType type) {
        // The sum rule holds only for Record and Doc (99 + 9), and it holds both ways. With the
        // Array rule, typed arrays such as Ints are subtypes of Array, but Array is not a subtype
        // of any of them.
        return (this.isArray() && type == Array)
                || (108== (this.idx + type.idx))
                || this.equals(type);
    }

    public int getTypeIndex() {
        return idx;
    }

    public static REFieldType getType(int tp) {
        switch (tp) {
            case 1:
                return Boolean;
            case -1:
                return Booleans;
            case 2:
                return Int;
            case -2:
                return Ints;
            case 3:
                return Long;
            case -3:
                return Longs;
            case 5:
                return Float;
            case -5:
                return Floats;
            case 6:
                return Double;
            case -6:
                return Doubles;
            case 7:
                return Binary;
            case -7:
                return Binaries;
            case 8:
                return String;
            case -8:
                return Strings;
            case 9:
                return Doc;
            case -9:
                return Docs;
            case 10:
                return Struct;
            case -10:
                return Structs;
            default:
                // Base, Record, Array and the Unknown indices are not listed, so they return null.
                return null;
        }
    }

    public static REFieldType getType(Class c) {
        if (c == null) {
            return REFieldType.Unknown;
        }
        boolean isarray = false;
        if (c.isArray()) {
            isarray = true;
            // Only one level is unwrapped: int[] gives Ints, while int[][] has the component int[]
            // and falls through to UnknownArray.
            c = c.getComponentType();
        } else if (List.class.isAssignableFrom(c)) {
            //list<?> to array
            return REFieldType.Array;
        }
        if (Boolean.class.isAssignableFrom(c) || boolean.class.isAssignableFrom(c)) {
            return isarray ? Booleans : Boolean;
        }
        if (Integer.class.isAssignableFrom(c) || int.class.isAssignableFrom(c)) {
            return isarray ? Ints : Int;
        }
        if (Long.class.isAssignableFrom(c) || long.class.isAssignableFrom(c)) {
            return isarray ? Longs : Long;
        }
        if (Float.class.isAssignableFrom(c) || float.class.isAssignableFrom(c)) {
            return isarray ? Floats : Float;
        }
        if (Double.class.isAssignableFrom(c) || double.class.isAssignableFrom(c)) {
            return isarray ? Doubles : Double;
        }
        if (Byte.class.isAssignableFrom(c) || byte.class.isAssignableFrom(c)) {
            // This check ignores isarray, so byte[] is Binary; the next check matches only when
            // the component is itself a byte array, so byte[][] is Binaries.
            return Binary;
        }
        if (Byte[].class.isAssignableFrom(c) || byte[].class.isAssignableFrom(c)) {
            return Binaries;
        }
        if (String.class.isAssignableFrom(c)) {
            return isarray ? Strings : String;
        }

        if (RERecord.class.isAssignableFrom(c)) {
            return isarray ? Docs : Doc;
        }
        if (Map.class.isAssignableFrom(c)) {
            return isarray ? Structs : Struct;
        }
        return isarray ? UnknownArray : Unknown;
    }
}
