/*
 * Base wrapper that pairs a value with its REFieldType. Each instance first derives a generic type
 * from its class's type argument; setType and setValue then keep the stored type consistent with
 * that generic type and with the value. Subclasses fix the generic type, while a raw REValue
 * leaves it Unknown and accepts any known type.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.data;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeUnknownException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

public class REValue<V> {

    private REFieldType genericType;
    private REFieldType type;
    private V v;

    protected REValue() {
        initGenericType();
        this.type = null;
        this.v = null;
        // Without a value the type starts as the generic type, which for a raw REValue is Unknown.
        setType(this.genericType);
    }

    protected REValue(V v) {
        initGenericType();
        setValue(v);
    }

    protected REValue(REFieldType type, V v) {
        initGenericType();
        // The value is set first so that setType can check that the value's type fits the
        // requested one.
        setValue(v);
        setType(type);
    }

    /**
     * Read from the type argument of the runtime class's direct superclass. REStruct's
     * Map<String,?> is parameterized and resolves through its raw Map to Struct. A type variable,
     * or a plain REValue with no type argument, gives Unknown.
     */
    private void initGenericType() {
        Type superclass = getClass().getGenericSuperclass();
        Type type = superclass instanceof ParameterizedType
                ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : null;
        if (type instanceof Class) {
            genericType = REFieldType.getType((Class) type);
        } else if (type instanceof ParameterizedType) {
            ParameterizedType typeImpl = (ParameterizedType) type;
            genericType = REFieldType.getType((Class) typeImpl.getRawType());
        } else {
            genericType = REFieldType.Unknown;
        }
    }

    protected final void setType(REFieldType type) {
        if ((!genericType.isUnknown()) && (!type.isSubTypeOf(genericType))) {
            throw new RETypeException("type[" + type + "] not suitable for generic type;["+genericType+"]");
        }
        // Example: an REArray holding an ArrayList has value type Array, so setType(Array) passes
        // but setType(Ints) throws.
        if (v != null && !getType(v).isSubTypeOf(type)) {
            throw new RETypeException("type not match value.");
        }
        this.type = type;
    }

    public void setValue(V v) {
        REFieldType newType = getType(v);
        // A null value maps to Unknown, so it fails here when the generic type is known, and
        // otherwise at the next check.
        if ((!genericType.isUnknown()) && (!newType.isSubTypeOf(genericType))) {
            throw new RETypeException("value type[" + newType + "] not suitable for generic type[" + genericType + "],value is: " + v);
        }
        if (newType.isUnknown()) {
            throw new RETypeUnknownException();
        }
        this.v = v;
        // A declared wider type survives: with type Record, a value whose class gives Doc keeps
        // Record, since Doc is a subtype of Record.
        if (this.type == null || !newType.isSubTypeOf(this.type)) {
            this.type = getType(v);
        }
    }

    public REFieldType getType() {
        return type;
    }

    public V getValue() {
        return v;
    }

    public boolean isArray() {
        return Optional.ofNullable(type).map(t -> t.isArray()).orElse(false);
    }

    protected static REFieldType getType(Object obj) {
        if (obj == null) {
            return REFieldType.Unknown;
        }
        Class c = obj.getClass();
        return REFieldType.getType(c);
    }

    public REFieldType getElementType() {
        return type;
    }

    @Override
    public String toString() {
        return String.valueOf(v);
    }
}
