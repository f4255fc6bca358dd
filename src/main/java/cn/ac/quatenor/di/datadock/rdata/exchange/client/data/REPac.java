/*
 * Collects records and, in strict mode, keeps them type-consistent per field key. The shared
 * fieldChecker runs on every field when a record is added, and it is also installed on each stored
 * record, so later set calls on that record are checked against this pac. In strict mode
 * defaultTypes remembers each key's type, widening when one type is a subtype of the other, and
 * detailMap tracks the entry types inside struct fields. Outside strict mode only struct fields
 * are refused.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.data;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeConflictException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RETypeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class REPac {

    public static final String VERSION = "v2";

    /**
     * For each field key, holds the type seen for each entry name inside struct values; checkField
     * fills it in strict mode.
     */
    HashMap<String, Map<String, REFieldType>> detailMap = new HashMap<>();

    public void setDetail(String key, Map<String, REFieldType> detailType) {
        detailMap.put(key, detailType);
    }

    public Map<String, REFieldType> getDetail(String key) {
        return detailMap.get(key);
    }

    private boolean strict;
    private String docSchemaName;

    private Map<String, String> userDesc;

    private List<RERecord> recs;

    public REPac() {
        this(null, new HashMap(), new ArrayList(), false);
    }

    public REPac(boolean strict) {
        this(null, new HashMap(), new ArrayList(), strict);
    }

    public REPac(REPac pac) {
        // Records are shared with the source pac and are not registered with this one;
        // defaultTypes, detailMap and fieldCache start empty.
        this(pac.docSchemaName, new HashMap(pac.userDesc), new ArrayList(pac.recs), pac.strict);
    }

    private REPac(
            String docSchemaName,
            Map<String, String> userDesc,
            List<RERecord> recs, boolean strict) {
        this.docSchemaName = docSchemaName;
        this.userDesc = userDesc;
        this.recs = recs;
        this.strict = strict;
        this.defaultTypes = new HashMap<>();
    }

    /**
     * 设置 pac 为严格模式，从非严格模式切换为严格模式时会校验 pac 内已有的记录
     *
     * @param strict
     */
    public void strict(boolean strict) {
        // Strictness is set before check runs because checkField skips type tracking when the pac
        // is not strict; check then builds defaultTypes from the stored records.
        if (!this.strict && strict) {
            this.strict = true;
            check();
        }
        this.strict = strict;
    }

    public boolean strict() {
        return this.strict;
    }

    public String getDocSchemaName() {
        return docSchemaName;
    }

    public void setDocSchemaName(String docSchemaName) {
        this.docSchemaName = docSchemaName;
    }

    public Map<String, String> getUserDesc() {
        return userDesc;
    }

    public void setUserDesc(String key, String value) {
        this.userDesc.put(key, value);
    }

    public void setUserDesc(Map<? extends String, ? extends String> userDesc) {
        this.userDesc.putAll(userDesc);
    }

    public void addRecord(RERecord rec) {
        try {
            // All fields are checked before the record is stored; the record then gets this pac's
            // checker, which replaces its other checkers.
            recChecker.accept(rec);
        } catch (Exception e) {
            throw new RETypeConflictException("check error, record:" + rec + ", last record: "
                    + (recs.isEmpty() ? null : recs.get(recs.size() - 1)), e);
        }
        this.recs.add(makeCheckable(rec));
    }

    public void addRecords(List<RERecord> list) {
        // Every record is checked before any is added; unlike in addRecord, a failure is not
        // wrapped.
        list.forEach(recChecker);
        list.stream()
                .map(this::makeCheckable)
                .forEach(recs::add);
    }

    public List<RERecord> getRecs() {
        return recs;
    }

    public Iterator<RERecord> getRERecordItr() {
        return recs.iterator();
    }

    public void removeRecord(RERecord rec) {
        if (recs.remove(rec)) {
            releaseCheckable(rec);
        }
    }

    public void clear() {
        Iterator<RERecord> itr = recs.iterator();
        while (itr.hasNext()) {
            releaseCheckable(itr.next());
            itr.remove();
        }
    }

    /**
     * Kept as one object so that releaseCheckable removes exactly the checker makeCheckable
     * installed.
     */
    private final BiConsumer<String, REValue> fieldChecker = this::checkField;

    private final Consumer<RERecord> recChecker = r -> r.fields.forEach(fieldChecker);

    /**
     *
     * 校验 pac 内所有记录的字段类型
     *
     */
    public void check() {

        recs.forEach(recChecker);
    }

    /**
     * Holds the last value seen per key; it is used only in the conflict message.
     */
    private HashMap<String, Object> fieldCache = new HashMap<>();

    private HashMap<String, REFieldType> defaultTypes;

    private void checkField(String key, REValue value) {
        REFieldType type = value.getType();
        if (type.isArray()) {
            // Arrays are typed by element: an REArray of REInt has type Array and element type
            // Int, which becomes Ints.
            type = value.getElementType().getArrayType();
        }
        if (!strict()) {
            if (type.equals(REFieldType.Struct) || type.equals(REFieldType.Structs)) {
                throw new RETypeException("instrict pac cannot accept struct(s).");
            }
            return;
        }
        if (defaultTypes.containsKey(key)) {
            REFieldType ori = defaultTypes.get(key);
            // Example: a key first seen as Doc, then given a Record value, keeps Doc, because
            // Record is a subtype of Doc by the shared index rule; an Int after a String throws.
            if (type.isSubTypeOf(ori)) {
                type = ori;
            } else if (ori.isSubTypeOf(type)) {
                defaultTypes.put(key, type);
            } else {
                throw new RETypeConflictException("type check failed. given[" + type + "] not suitable for default[" + ori + "]"
                        + ", col:" + key + ", value: " + value + "; last value: " + fieldCache.get(key));
            }
        } else {
            defaultTypes.put(key, type);
        }

        fieldCache.put(key, value);
        // A single REStruct and an REArray of structs both report Struct here, so type decides
        // which branch runs.
        if (REFieldType.Struct.equals(value.getElementType())) {
            if (type.isArray()) {
                //array
                HashMap<String, REFieldType> tmpDetailMap = new HashMap<>();
                ((REArray<REBasicValue.REStruct>) value)
                        .stream()
                        .flatMap(struct -> struct.getValue().entrySet().stream())
                        .forEach(entry -> checkMap(tmpDetailMap, entry.getKey(), entry.getValue()));
                // Entries of all structs in the array are first merged among themselves, and the
                // result is then merged into the key's stored detail map, so conflicts are caught
                // both inside one array and across records.
                Map<String, REFieldType> tmpMap = detailMap.get(key);
                if (tmpMap == null) {
                    tmpMap = new HashMap<>();
                    detailMap.put(key, tmpMap);
                }
                Map<String, REFieldType> detailMap = tmpMap;
                tmpDetailMap.forEach((k, t) -> checkMap(detailMap, k, t));
            } else {
                Map<String, REFieldType> tmpMap = detailMap.get(key);
                if (tmpMap == null) {
                    tmpMap = new HashMap<>();
                    detailMap.put(key, tmpMap);
                }
                Map<String, REFieldType> detailMap = tmpMap;
                ((REBasicValue.REStruct) value).getValue()
                        .forEach((k, v) -> checkMap(detailMap, k, v));
            }
        }
    }

    private static void checkMap(Map<String, REFieldType> targetMap, String key, Object value) {
        if (value instanceof REValue) {
            checkMap(targetMap, key, ((REValue) value).getType());
        } else {
            // Plain Java values inside a struct map are typed by their class, so an Integer entry
            // counts as Int.
            checkMap(targetMap, key, REFieldType.getType(value.getClass()));
        }
    }

    private static void checkMap(Map<String, REFieldType> targetMap, String key, REFieldType type) {
        // The first type wins; a later type is kept if it is a subtype, replaces the stored one if
        // it is a supertype, and throws otherwise.
        if (!targetMap.containsKey(key)) {
            targetMap.put(key, type);
        } else if (!type.isSubTypeOf(targetMap.get(key))) {
            //更新以更大类型为准
            if (targetMap.get(key).isSubTypeOf(type)) {
                targetMap.put(key, type);
            } else {
                throw new RETypeConflictException("detail type conflict given[" + type + "], exist[" + targetMap.get(key) + "]"
                        + ", col:" + key);
            }
        }
    }

    private RERecord makeCheckable(RERecord record) {
        // setChecker clears the record's other checkers, so a record stays tied to the last pac
        // that added it.
        record.setChecker(fieldChecker);
        return record;
    }

    private RERecord releaseCheckable(RERecord record) {
        record.removeChecker(fieldChecker);
        return record;
    }

    public void setDefaultTypes(HashMap<String, REFieldType> defaultTypes) {
        // Replaces the map used for strict checks, so preset types act as each key's first-seen
        // type; getDefaultTypes returns the live map.
        this.defaultTypes = defaultTypes;
    }

    public HashMap<String, REFieldType> getDefaultTypes() {
        return defaultTypes;
    }

    @Override
    public String toString() {
        return recs.toString();
    }
}
