/*
 * Reshapes a column-array REMessage into per-row, name-keyed records and gives typed access to
 * each cell. The converting constructor walks the source's parallel name and type arrays once to
 * build a message-wide name set and name-to-type map, then wraps each row in a Record whose map
 * holds one ColumnDetail per column. Each Record getter looks a cell up by name, compares its
 * declared REFieldType with the exact type that getter serves, and casts the stored value only on
 * a match. The list getters also copy an object array into a new ArrayList, and lookup failures
 * and type mismatches surface as RESessionException.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RESessionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;

public class REMessageExt {

    public static final String VERSION = "v2";

    private String docSchemaName;
    private Map<String, String> userDesc;
    /**
     * Public and mutable; getRecordIterator iterates this same list, so records added or removed
     * here show up in later iteration.
     */
    public List<Record> recs;

    /**
     * Message-wide column metadata, filled once by the converting constructor; each Record's own
     * map is keyed by these same names.
     */
    private HashSet<String> colNames;
    private HashMap<String, REFieldType> types;

    /**
     * Needs ori.colNames, ori.types and ori.data to be non-null, and ori.types and every row to
     * have at least colNames.length entries, or an ArrayIndexOutOfBoundsException is thrown; extra
     * entries are ignored. With duplicate names such as {"a","a"} typed {Int,String}, the set
     * holds one "a", the type map keeps String because the later put wins, and each record keeps
     * only the second cell.
     */
    public REMessageExt(REMessage ori) throws RESessionException {
        // The source's userDesc map is assigned by reference, so the two messages share it.
        this.docSchemaName = ori.docSchemaName;
        this.userDesc = ori.userDesc;

        this.colNames = new HashSet<>();
        this.types = new HashMap<>();

        // Sized to the row count; an empty data list yields an empty record list and no Record is
        // built.
        recs = new ArrayList<>(ori.data.size());

        String[] oriColNames = ori.colNames;
        REFieldType[] oriTypes = ori.types;
        List<Object[]> oriData = ori.data;

        // The column count comes from colNames alone and decides how many cells are read from each
        // row.
        int n = oriColNames.length;
        for (int i = 0; i < n; ++i) {
            colNames.add(oriColNames[i]);
            types.put(oriColNames[i], oriTypes[i]);
        }

        for (Object[] oriRec : oriData) {
            // A fresh map per row keeps records from sharing cell state.
            HashMap<String, ColumnDetail> data = new HashMap<>();
            for (int i = 0; i < n; ++i) {
                // Example: names {"id","name"}, types {Int,String} and row {7,"x"} give id to
                // ColumnDetail(id, Int, 7) and name to ColumnDetail(name, String, "x").
                data.put(oriColNames[i], new ColumnDetail(oriColNames[i], oriTypes[i], oriRec[i]));
            }
            recs.add(new Record(data));
        }
    }

    /**
     * Stores every argument as given with no checks, so the caller must keep colNames, types and
     * each record's map consistent, because getColumnType here reads the message-wide map while
     * Record.getColumnType reads the per-record detail.
     */
    public REMessageExt(String docSchemaName, Map<String, String> userDesc, List<Record> recs, HashSet<String> colNames, HashMap<String, REFieldType> types) {
        this.docSchemaName = docSchemaName;
        this.userDesc = userDesc;
        this.recs = recs;
        this.colNames = colNames;
        this.types = types;
    }

    public Iterator<Record> getRecordIterator() {
        return recs.iterator();
    }

    /**
     * Returns the live set rather than a copy, and its iteration order is HashSet order, not the
     * source column order.
     */
    public Collection<String> getColumnNames() {
        return colNames;
    }

    /**
     * Gives null for an unknown name, whereas Record.getColumnType throws.
     */
    public REFieldType getColumnType(String colName) {
        return types.get(colName);
    }

    public String getDocSchemaName() {
        return docSchemaName;
    }

    public Map<String, String> getUserDesc() {
        return userDesc;
    }

    /**
     * One row as a map from column name to ColumnDetail; every typed getter goes through getDetail
     * and then checks the declared type before casting.
     */
    public static class Record {

        HashMap<String, ColumnDetail> data;

        /**
         * Rejecting null here lets every later lookup use the map without a null check.
         */
        public Record(HashMap<String, ColumnDetail> data) throws RESessionException {
            if (data == null) {
                throw new RESessionException("data is null !");
            }
            this.data = data;
        }

        public boolean containsColumn(String colName) {
            return data.containsKey(colName);
        }

        public REFieldType getColumnType(String colName) throws RESessionException {
            return getDetail(colName).getType();
        }

        /**
         * A view backed by the row map in unspecified order; removing through it removes the cell
         * from the record.
         */
        public Collection<ColumnDetail> getAllColumnDetails() {
            return data.values();
        }

        /**
         * Testing containsKey first makes a missing name throw instead of returning null; a name
         * mapped to a null ColumnDetail would still come back as null.
         */
        public ColumnDetail getDetail(String colName) throws RESessionException {
            if (data.containsKey(colName)) {
                return data.get(colName);
            }
            throw new RESessionException("no such column, colName: " + colName + " .");
        }

        /**
         * The declared type must equal REFieldType.Boolean exactly, and the value is then cast; a
         * null value returns null, and a value of another class throws ClassCastException even
         * though the declared type matched.
         */
        public Boolean getBoolean(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Boolean;
            ColumnDetail item = getDetail(colName);
            // getDetail already throws for an unknown name, so this branch is reached only when
            // the stored ColumnDetail itself is null.
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    return (Boolean) item.getValue();
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }

        }

        /**
         * There is no narrowing: a column declared Long throws a type error here even when its
         * value would fit in an int.
         */
        public Integer getInt(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Int;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    return (Integer) item.getValue();
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }

        }

        /**
         * There is no widening: a column declared Int throws a type error here, so the caller must
         * use getInt for it.
         */
        public Long getLong(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Long;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    return (Long) item.getValue();
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * A Double column is rejected here, not narrowed; only a declared Float passes.
         */
        public Float getFloat(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Float;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    return (Float) item.getValue();
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * A Float column is rejected here, not widened; only a declared Double passes.
         */
        public Double getDouble(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Double;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    return (Double) item.getValue();
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * Returns the stored array itself, so writing into it changes the record's cell.
         */
        public byte[] getBinary(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Binary;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    return (byte[]) item.getValue();
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * Only a declared String column passes, and other types are not converted to text.
         */
        public String getString(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.String;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    return (String) item.getValue();
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * A Doc column holds a nested Avro doc record.
         */
        public GenericRecord getDoc(String colName) throws RESessionException {
            // The stored value must be a GenericRecord instance; it is returned as is, not copied.
            REFieldType targetType = REFieldType.Doc;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");

            } else {
                if (item.getType().equals(targetType)) {
                    return (GenericRecord) item.getValue();
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * The cast to a map is unchecked, so the map's value types are not checked until the
         * caller reads them.
         */
        public Map<String, Object> getStruct(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Struct;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    return (Map<String, Object>) item.getValue();
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * The value must be an Object[] at runtime; a primitive boolean[] would throw
         * ClassCastException. Each element is cast as it is added, null elements are kept, and the
         * new list can be changed without touching the record.
         */
        public List<Boolean> getBooleans(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Booleans;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    Object[] array = (Object[]) item.getValue();
                    ArrayList<Boolean> rtn = new ArrayList<>(array.length);
                    for (Object obj : array) {
                        rtn.add((Boolean) obj);
                    }
                    return rtn;
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * Same array pattern as getBooleans: an Object[] value is required, and each element must
         * be an Integer or null.
         */
        public List<Integer> getInts(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Ints;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    Object[] array = (Object[]) item.getValue();
                    ArrayList<Integer> rtn = new ArrayList<>(array.length);
                    for (Object obj : array) {
                        rtn.add((Integer) obj);
                    }
                    return rtn;
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * Same array pattern; each element must be a Long or null, and Integer elements are not
         * widened.
         */
        public List<Long> getLongs(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Longs;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    Object[] array = (Object[]) item.getValue();
                    ArrayList<Long> rtn = new ArrayList<>(array.length);
                    for (Object obj : array) {
                        rtn.add((Long) obj);
                    }
                    return rtn;
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * Same array pattern; each element must be a Float or null.
         */
        public List<Float> getFloats(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Floats;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    Object[] array = (Object[]) item.getValue();
                    ArrayList<Float> rtn = new ArrayList<>(array.length);
                    for (Object obj : array) {
                        rtn.add((Float) obj);
                    }
                    return rtn;
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * Same array pattern; each element must be a Double or null.
         */
        public List<Double> getDoubles(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Doubles;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    Object[] array = (Object[]) item.getValue();
                    ArrayList<Double> rtn = new ArrayList<>(array.length);
                    for (Object obj : array) {
                        rtn.add((Double) obj);
                    }
                    return rtn;
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * The list is new, but each byte[] element is the stored array itself, so its contents
         * stay shared with the record.
         */
        public List<byte[]> getBinaries(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Binaries;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    Object[] array = (Object[]) item.getValue();
                    ArrayList<byte[]> rtn = new ArrayList<>(array.length);
                    for (Object obj : array) {
                        rtn.add((byte[]) obj);
                    }
                    return rtn;
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * Same array pattern; each element must be a String or null.
         */
        public List<String> getStrings(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Strings;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    Object[] array = (Object[]) item.getValue();
                    ArrayList<String> rtn = new ArrayList<>(array.length);
                    for (Object obj : array) {
                        rtn.add((String) obj);
                    }
                    return rtn;
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * Same array pattern; each element must be a GenericRecord or null, and the records are
         * shared, not copied.
         */
        public List<GenericRecord> getDocs(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Docs;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");

            } else {
                if (item.getType().equals(targetType)) {
                    Object[] array = (Object[]) item.getValue();
                    ArrayList<GenericRecord> rtn = new ArrayList<>(array.length);
                    for (Object obj : array) {
                        rtn.add((GenericRecord) obj);
                    }
                    return rtn;
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

        /**
         * Unlike the other list getters, the value must be a Map[] at runtime, so a plain Object[]
         * fails the cast even when every element is a map, and elements are added without a
         * per-element cast.
         */
        public List<Map<String, Object>> getStructs(String colName) throws RESessionException {
            REFieldType targetType = REFieldType.Structs;
            ColumnDetail item = getDetail(colName);
            if (item == null) {
                throw new RESessionException("no such column, colName: " + colName + " .");
            } else {
                if (item.getType().equals(targetType)) {
                    Map<String,Object>[] array = (Map<String,Object>[]) item.getValue();
                    ArrayList<Map<String,Object>> rtn = new ArrayList<>(array.length);
                    for (Map<String,Object> obj : array) {
                        rtn.add(obj);
                    }
                    return rtn;
                } else {
                    throw new RESessionException("column type error, colName: " + colName + " , wanted type: " + targetType.name() + " , column type: " + item.getType().name());
                }
            }
        }

    }

    /**
     * One cell: its column name, its declared type and its raw value. The typed getters trust the
     * declared type, so after setType(Int) on a cell holding a String, getInt passes the type
     * check and then throws ClassCastException.
     */
    public static class ColumnDetail {

        private String key;
        private Object value;
        private REFieldType type;

        /**
         * The parameter order is key, type, value, which differs from the field order; the
         * converting constructor passes them in that order.
         */
        public ColumnDetail(String key, REFieldType type, Object value) {
            this.key = key;
            this.value = value;
            this.type = type;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public REFieldType getType() {
            return type;
        }

        public void setType(REFieldType type) {
            this.type = type;
        }
    }
}
