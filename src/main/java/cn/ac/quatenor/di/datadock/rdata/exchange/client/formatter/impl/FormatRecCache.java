/*
 * Flattens an RERecord into two type-keyed caches, one for scalar fields and one for array fields,
 * whose inner maps go from field key to an Avro-ready value. set walks the record's fields, picks
 * the cache by whether the value is an array, converts the value and files it under its resolved
 * element type. Struct maps become escaped strings, byte arrays become ByteBuffers and lists
 * become GenericData.Array instances with a matching schema. clear empties the inner maps between
 * records but keeps the type entries.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.RERecord;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REValue;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeException;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;

public class FormatRecCache {

    /**
     * Returns the live map itself, so changes made by callers show up in later set and clear
     * calls.
     */
    public HashMap<REFieldType, HashMap> getSingleMap() {
        return singleMap;
    }

    public HashMap<REFieldType, HashMap> getArrayMap() {
        return arrayMap;
    }

    /**
     * Both maps key on resolved type, and each raw inner HashMap maps a field key to its converted
     * value.
     */
    private final HashMap<REFieldType, HashMap> singleMap;
    private final HashMap<REFieldType, HashMap> arrayMap;

    public FormatRecCache() {
        singleMap = new HashMap<>();
        arrayMap = new HashMap<>();
    }

    /**
     * The inner maps of singleMap and arrayMap are emptied. Their type keys stay.
     */
    public void clear() {
        getSingleMap().values().forEach(HashMap::clear);
        getArrayMap().values().forEach(HashMap::clear);
    }

    /**
     * A key that is set again under the same resolved type replaces the earlier value. A null
     * value, as setNull stores, is left out, so the column reads as unset.
     */
    public void set(RERecord record) {
        for (RERecord.Field f : record) {
            String key = f.getKey();
            REValue value = f.getValue();
            // For an array this is the element type, so an Int array is filed under Int in the
            // array map.
            REFieldType type = value.getElementType();
            HashMap<REFieldType, HashMap> map = getSingleMap();
            Object v = value.getValue();
            if (v == null) {
                continue;
            }
            if (value.isArray()) {
                map = getArrayMap();
                // An array value holds its elements as REValue objects, and each one is unwrapped
                // and converted with the element type.
                v = wrapArrayValue((List<REValue>) v, type);
            } else {
                v = wrapBasicValue(v, type);
            }
            // Nothing is removed here: a key set earlier under a different type stays in that
            // type's inner map until clear is called.
            putField(map, type, key, v);
        }
    }


    private void putField(HashMap<REFieldType, HashMap> map, REFieldType type, String key, Object value) {
        // Resolving before lookup makes Struct and String fields share one inner map, matching the
        // string form that wrapStruct produces.
        type = getActualType(type);
        // Inner maps are made on first use and survive clear, so this branch is skipped for types
        // already seen.
        if (!map.containsKey(type)) {
            map.put(type, new HashMap<>());
        }
        map.get(type).put(key, value);
    }

    private REFieldType getActualType(REFieldType type) {
        switch (type) {
            case Struct:
                return REFieldType.String;
            case Structs:
                return REFieldType.Strings;
            default:
                return type;
        }
    }

    private Object wrapArrayValue(List<? extends REValue> list, REFieldType elementType) {
        elementType.requireBasic();
        // The list size only sets the initial capacity, and elements are appended in list order.
        GenericArray array = new GenericData.Array(list.size(), getArraySchema(elementType));
        for (REValue o : list) {
            array.add(wrapBasicValue(o.getValue(), elementType));
        }
        return array;
    }

    private Object wrapJavaArray(Object value, REFieldType elementType) {
        int len = Array.getLength(value);
        GenericArray array = new GenericData.Array(len, getArraySchema(elementType));
        for (int i = 0; i < len; i++) {
            array.add(wrapBasicValue(Array.get(value, i), elementType));
        }
        return array;
    }

    private Object wrapListValue(List list, REFieldType elementType) {
        GenericArray array = new GenericData.Array(list.size(), getArraySchema(elementType));
        for (Object o : list) {
            array.add(wrapBasicValue(o, elementType));
        }
        return array;
    }

    private Object wrapBasicValue(Object value, REFieldType type) {
        type.requireBasic();
        switch (type) {
            case Struct:
                // A Struct value must be a Map and is stored in its escaped string form.
                return wrapStruct((Map) value);
            case Binary:
                // ByteBuffer.wrap shares the byte array rather than copying it, so later changes
                // to the array reach the cached value.
                return ByteBuffer.wrap((byte[]) value);
            default:
                return value;
        }
    }

    private Schema getArraySchema(REFieldType elementType) {
        elementType.requireBasic();
        final Schema.Type type;
        switch (elementType) {
            case Boolean:
                type = Schema.Type.BOOLEAN;
                break;
            case Int:
                type = Schema.Type.INT;
                break;
            case Long:
                type = Schema.Type.LONG;
                break;
            case Float:
                type = Schema.Type.FLOAT;
                break;
            case Double:
                type = Schema.Type.DOUBLE;
                break;
            case Binary:
                type = Schema.Type.BYTES;
                break;
            case String:
                type = Schema.Type.STRING;
                break;
            // Struct elements are stored as wrapStruct strings, so the array schema uses STRING to
            // match.
            case Struct:
                type = Schema.Type.STRING;
                break;
            case Record:
            case Doc:
                type = Schema.Type.RECORD;
                break;
            default:
                // Any type without a case here, such as Strings, ends in an RETypeException naming
                // that type.
                throw new RETypeException("unsupport array element type: " + elementType);
        }
        // For example, Int gives an array schema whose items are the primitive int schema.
        return Schema.createArray(Schema.create(type));
    }

    /**
     * Every & in a key or value becomes &amp, so a separator (&eql or &splt) never appears inside
     * escaped content. For example, {a=1, b&c=2} gives a&eql1&splt b&ampc&eql2&splt with no space.
     * Each pair ends in &splt, and pairs follow the map's iteration order. An empty map gives an
     * empty string, and a null key or value throws NullPointerException.
     */
    public static String wrapStruct(Map map) {
        StringBuilder sb = new StringBuilder();
        Iterator itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            sb.append(entry.getKey().toString().replace("&", "&amp")).append("&eql")
                    .append(entry.getValue().toString().replace("&", "&amp")).append("&splt");
        }
        return sb.toString();
    }

}
