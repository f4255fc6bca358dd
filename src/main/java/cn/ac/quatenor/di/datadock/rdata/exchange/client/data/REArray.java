/*
 * Keeps a list of wrapped basic values under one tracked element type. Every element goes through
 * check, which needs a non-null value of a basic type, adopts the first element's type while the
 * tracked type is Unknown, and after that accepts only a matching or widening type. REPac reads
 * the tracked type through getElementType.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.data;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class REArray<Value extends REValue> extends REValue<List> {

    /**
     * Unknown until the first element is checked.
     */
    REFieldType elementType = null;

    public static <Value extends REValue> REArray<Value> of(List<Value> list) {
        REArray<Value> array = new REArray<>();
        // Elements are checked before the list is stored, and setValue keeps the caller's list
        // itself, so later changes to that list show here.
        list.forEach(array::check);
        array.setValue(list);
        return array;
    }

    /**
     *
     * @deprecated 应该指定数组的初始元素类型
     */
    @Deprecated
    public REArray() {
        super.setValue(new ArrayList<Value>());
        elementType = REFieldType.Unknown;
    }

    public REArray(List<Value> data) {
        super(data);
        elementType = REFieldType.Unknown;
        data.forEach(this::check);
    }

    /**
     * 指定数组中存储的元素类型
     *
     * @param elementType
     */
    public REArray(REFieldType elementType) {
        super(REFieldType.Array, new ArrayList());
        this.elementType = elementType;
    }

    public void add(Value v) {
        getValue().add(check(v));
    }

    /**
     * Every element is checked before any is added, so one rejected element leaves the list and
     * its element type unchanged.
     */
    public void addAll(List<Value> list) {
        REFieldType before = elementType;
        try {
            list.forEach(this::check);
        } catch (RuntimeException ex) {
            elementType = before;
            throw ex;
        }
        getValue().addAll(list);
    }

    private Value check(Value v) {
        Objects.requireNonNull(v);
        REFieldType type = v.getType();
        Objects.requireNonNull(type);
        type.requireBasic();
        // Example: after an REInt the type is Int; a second REInt matches, while an REString
        // throws RETypeException.
        if (elementType.isUnknown()) {
            //begin trace type
            elementType = type;
            return v;
        }
        if (type.isSubTypeOf(elementType)) {
            return v;
        }
        if (elementType.isSubTypeOf(type)) {
            elementType = type;
            return v;
        }
        throw new RETypeException("value type[" + type + "] conflict to array type[" + elementType + "]");
    }

    public boolean remove(Value v) {
        // Removing or clearing leaves elementType as it was, so an emptied array still rejects
        // other types.
        return getValue().remove(v);
    }

    public void clear() {
        getValue().clear();
    }

    @Override
    public REFieldType getElementType() {
        return elementType;
    }

    public Stream<Value> stream() {
        return getValue().stream();
    }

}
