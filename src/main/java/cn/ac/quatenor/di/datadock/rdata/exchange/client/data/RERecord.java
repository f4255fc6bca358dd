/*
 * Holds one record as a map from field key to wrapped value, guarded by a set of checkers. Every
 * set path runs the combined checker before writing, and that checker includes BASIC_CHECKER,
 * which rejects null keys and values. REPac swaps in its field checker through setChecker when the
 * record joins a pac.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.data;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeUnknownException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 *
 * 单条记录，不保证内部属性的类型检测， 外部有状态检测
 */
public class RERecord implements Iterable<RERecord.Field> {
    
    /**
     * A detached key and value pair: changing a Field taken from stream or the iterator does not
     * change the record.
     */
    public static class Field {

        private String key;
        private REValue value;

        protected Field(Map.Entry<String, REValue> entry) {
            this(entry.getKey(), entry.getValue());
        }

        public Field() {
            this.key = null;
            this.value = null;
        }

        public Field(String key, REValue value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public REValue getValue() {
            return value;
        }

        public void setValue(REValue value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value.toString();
        }
    }

    protected HashMap<String, REValue> fields;

    public RERecord(Map<String, REValue> fields) {
        // The map is copied, and its entries are not run through any checker.
        this.fields = new HashMap<>(fields);
        init();
    }

    public RERecord() {
        this.fields = new HashMap<>();
        init();
    }

    public RERecord(RERecord src) {
        this.fields = new HashMap<>(src.fields);
        init();
    }

    private void init() {
        addChecker(BASIC_CHECKER);
    }

    public void setNull(String key, REFieldType type) {
        // Stores a value with a type but no content, so the field reads as null while pac type
        // checks still see its type.
        REValue value = new REValue();
        value.setType(type);
        checker.accept(key, value);
        fields.put(key, value);
    }

    public void set(String key, REValue value) {
        checker.accept(key, value);
        fields.put(key, value);
    }

    public void set(Field field) {
        Objects.requireNonNull(field);
        this.set(field.getKey(), field.getValue());
    }

    /**
     * 批量设置属性，全部校验通过后再写入
     *
     * @param data
     * @throws cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeUnknownException
     */
    public void setAll(HashMap<String, REValue> data) throws RETypeUnknownException {
        // Nulls are refused and all entries are checked before any is written, so one rejected
        // entry leaves the record unchanged.
        data.values().forEach(Objects::requireNonNull);
        data.forEach(checker);
        fields.putAll(data);
    }

    public REValue get(String key) {
        return fields.get(key);
    }

    public Stream<Field> stream() {
        return this.fields.entrySet().stream().map(Field::new);
    }

    public int size() {
        return this.fields.size();
    }

    @Override
    public Iterator<Field> iterator() {
        return new Iterator<Field>() {
            Iterator<Map.Entry<String, REValue>> itr = fields.entrySet().iterator();

            @Override
            public boolean hasNext() {
                return itr.hasNext();
            }

            @Override
            public Field next() {
                return new Field(itr.next());
            }

            @Override
            public void remove() {
                // Removes the entry from the record itself through the map's entry iterator.
                itr.remove();
            }
        };
    }

    private HashSet<BiConsumer<String, REValue>> checkers = new HashSet<>();
    /**
     * Runs every registered checker in HashSet order; the first one to throw stops the write.
     */
    private BiConsumer<String, REValue> checker = (k, v) -> checkers.forEach(c -> c.accept(k, v));

    private static final BiConsumer<String, REValue> BASIC_CHECKER = (s, v) -> {
        Objects.requireNonNull(s);
        Objects.requireNonNull(v);
    };

    protected void addChecker(BiConsumer<String, REValue> checker) {
        checkers.add(checker);
    }

    protected void setChecker(BiConsumer<String, REValue> checker) {
        // Clearing first drops any checker from an earlier pac, and then the null checks are put
        // back.
        this.checkers.clear();
        addChecker(BASIC_CHECKER);
        this.checkers.add(checker);
    }

    protected void removeChecker(BiConsumer<String, REValue> checker) {
        // Matches by equality, so the caller must pass the same object it registered.
        this.checkers.remove(checker);
    }

    @Override
    public String toString() {
        return this.fields.toString();
    }

    @Override
    public RERecord clone() {
        // The copy shares the value objects and carries only the null checks, not any pac checker.
        return new RERecord(this);
    }

}
