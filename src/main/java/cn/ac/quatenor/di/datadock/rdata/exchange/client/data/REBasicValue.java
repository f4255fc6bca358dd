/*
 * Wraps single values whose type counts as basic, with one nested subclass per kind of value. Both
 * constructors end in checkBasic, so a subclass whose type argument or value maps to a non-basic
 * type fails when it is built. Each kind's type comes from REValue reading the subclass's type
 * argument.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.data;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeException;

import java.util.Map;

public class REBasicValue<T> extends REValue<T> {

    protected REBasicValue() {
        checkBasic();
    }

    /**
     * The runtime class picks the wrapper, so o must not be null. Only the seven listed types are
     * wrapped; any other, such as Binary from a byte array or Doc from a record, throws
     * RETypeException.
     */
    public static <T> REBasicValue of(T o) {
        REFieldType type = REFieldType.getType(o.getClass());
        switch (type) {
            case Boolean:
                return new REBoolean((Boolean) o);
            case Double:
                return new REDouble((Double) o);
            case Float:
                return new REFloat((Float) o);
            case Int:
                return new REInt((Integer) o);
            case Long:
                return new RELong((Long) o);
            case String:
                return new REString((String) o);
            case Struct:
                // Any Map implementation maps to Struct, so a HashMap lands here.
                return new REStruct((Map) o);
            default:
                throw new RETypeException("value type[" + o + "] unknown or not basic.");
        }
    }

    protected REBasicValue(T v) {
        super(v);
        checkBasic();
    }

    /**
     * Runs after REValue's constructor has set the type, so getType is already filled in.
     */
    private void checkBasic() {
        if (!getType().isBasic()) {
            throw new RETypeException("not basic type[" + getType() + "].");
        }
    }

    public static class REBinary extends REBasicValue<byte[]>{
        public REBinary() { }
        public REBinary(byte[] v) {
            super(v);
        }
    }
    
    public static class REBoolean extends REBasicValue<Boolean>{
        public REBoolean() { }
        public REBoolean(Boolean v) {
            super(v);
        }
    }
    
    public static class REDouble extends REBasicValue<Double>{
        public REDouble() { }
        public REDouble(Double v) {
            super(v);
        }
    }
    
    public static class REFloat extends REBasicValue<Float>{
        public REFloat() { }
        public REFloat(Float v) {
            super(v);
        }
    }
    
    public static class REInt extends REBasicValue<Integer>{
        public REInt() { }
        public REInt(Integer v) {
            super(v);
        }
    }
    
    public static class RELong extends REBasicValue<Long>{
        public RELong() { }
        public RELong(Long v) {
            super(v);
        }
    }
    
    public static class REString extends REBasicValue<String>{
        public REString() { }
        public REString(String v) {
            super(v);
        }
    }
    
    /**
     * Struct counts as basic, so a map value passes checkBasic; REPac accepts it only in strict
     * mode.
     */
    public static class REStruct extends REBasicValue<Map<String,?>>{
        public REStruct() { }
        public REStruct(Map<String,?> v) {
            super(v);
        }
    }
}
