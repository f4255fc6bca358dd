/*
 * Collects rows column by column, encodes each finished row into Avro bytes, groups rows into
 * packs of about 1 MiB, and sends the packs through a RocketMQ sender. Typed setters fill
 * parameterValues for the current row after checking the column's declared type. add() checks
 * non-null columns, encodes the row into formattedRecords, and seals the open pack into avroPacs
 * once its byte count reaches the limit. flush() seals whatever is open and sends every stored
 * pack in order. All per-row and per-pack state is mutable instance state with no locking.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REAbstractSender;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.send.REAbstractSendSession;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RESessionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.REMessage;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connecotor.REClientInfo;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connecotor.RERocketmqConnector;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.formatter.REAvroFormatter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;

public class RESendSession extends REAbstractSendSession<REMessage> {

    /**
     * Shared instance attached as the cause of each column-type mismatch thrown by setValue and
     * checkStructTypeOk, so a caller can tell those errors apart from other session errors by
     * their cause; being static, its stack trace is the one from class initialisation.
     */
    private static final RESessionException TYPE_ERROR_EXCEPTION = new RESessionException("wrong field type !");

    private final String topic;
    private final String tag;
    /**
     * Column maps keyed by index as numbered by the builder; the constructor stores the passed
     * maps themselves rather than copies.
     */
    private final HashMap<Integer, String> parameterNames;
    /**
     * Reverse of parameterNames, built in the constructor and used by the name-based setters; if
     * two indices shared a name, the one iterated last would win.
     */
    private final HashMap<String, Integer> parameterIdxs;
    private final HashMap<Integer, REFieldType> parameterTypes;
    private final HashMap<Integer, Boolean> parameterNullables;
    /**
     * Cleared by add() only after the row is encoded, so a failed add keeps the values set so far.
     */
    private final HashMap<Integer, Object> parameterValues;//当前记录的数据

    /**
     * Encoded rows of the open pack, not yet sealed; curPacSize is the sum of their lengths.
     */
    private final LinkedList<byte[]> formattedRecords;
    /**
     * Sealed packs waiting for flush(), oldest first.
     */
    private final LinkedList<byte[]> avroPacs;
    /**
     * Row count of each sealed pack, appended in step with avroPacs.
     */
    private final LinkedList<Integer> recordSizeInAvroPacs;

    private final REAbstractSender sender;
    /**
     * Both are read when a pack is sealed, so a change affects only packs sealed afterwards; they
     * stay null until their setters are called.
     */
    private String doc_schema_name;
    private HashMap<String, String> user_desc;

    /**
     * Threshold checked at the start of add(), so a pack is sealed on the add after its rows reach
     * 1024*1024 bytes and can exceed this by up to one row.
     */
    private final int maxPacSize = 1024 * 1024;
    /**
     * add() refuses new rows while more than this many packs are sealed, that is once avroPacs
     * holds 101.
     */
    private final int maxPacNum = 100;
    private int curPacSize;

    public RESendSession(String namesrv, String topic, String tag, HashMap<Integer, String> parameterNames, HashMap<Integer, REFieldType> parameterTypes, HashMap<Integer, Boolean> parameterNullables, int timeoutMillisec) throws REConnectionException {
        // Each session gets its own sender: the group name is derived from the topic and the
        // instance name from System.nanoTime(), so sessions on one topic share a group but differ
        // by instance name.
        this.sender = RERocketmqConnector.getConnector(namesrv).getSender(new REClientInfo(
                topic,
                "RESendSessionGroup_" + topic, "RESendSession_" + System.nanoTime(), null, timeoutMillisec).setTag(tag));

        this.topic = topic;
        this.tag = tag;
        this.parameterNames = parameterNames;
        this.parameterIdxs = new HashMap<>(parameterNames.size());
        for (Map.Entry<Integer, String> entry : parameterNames.entrySet()) {
            parameterIdxs.put(entry.getValue(), entry.getKey());
        }
        this.parameterTypes = parameterTypes;
        this.parameterNullables = parameterNullables;
        this.parameterValues = new HashMap<>(parameterNames.size());

        this.formattedRecords = new LinkedList<>();
        this.avroPacs = new LinkedList<>();
        this.recordSizeInAvroPacs = new LinkedList<>();

    }

    /**
     * Bytes held but not yet sent: sealed packs plus encoded rows of the open pack; the row being
     * set is not counted because it is encoded only in add().
     */
    public int getCurrentDataSize() {
        int sum = 0;
        for (byte[] bs : avroPacs) {
            sum += bs.length;
        }
        for (byte[] bs : formattedRecords) {
            sum += bs.length;
        }
        return sum;
    }

    /**
     * Counts the open pack as one even when it holds no rows, so a fresh session reports 1.
     */
    public int getCurrentPacNum() {
        return avroPacs.size() + 1;
    }

    public int getRecordNumInCurrentPac() {
        return formattedRecords.size();
    }

    /**
     * Compares by equals, so the caller's type must match the declared type exactly; an Int setter
     * does not satisfy a Long column.
     */
    private boolean checkColumnTypeOK(int columnIndex, REFieldType type) {
        return parameterTypes.get(columnIndex).equals(type);
    }

    /**
     * Checks a struct value against the column's detail map from getDetail(columnName): every key
     * in value must appear in the detail, and its value must be an instance of the boxed class for
     * that detail type. Detail entries missing from value are not checked, and a null entry value
     * fails because instanceof is false for null. Example: detail {a: Int} with value {a: 5L}
     * fails at the Int case, since a Long is not an Integer.
     */
    private void checkStructTypeOk(int columnIndex, Map value, REFieldType type) throws RESessionException {
        if (!checkColumnTypeOK(columnIndex, type)) {
            throw new RESessionException("field name: " + parameterNames.get(columnIndex) + ", needed type: " + parameterTypes.get(columnIndex).name() + ", given type: " + type.name(), TYPE_ERROR_EXCEPTION);
        }
        HashMap<String, REFieldType> map = type.getDetail(parameterNames.get(columnIndex));
        for (Iterator itr = value.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            if (!map.containsKey(entry.getKey())) {

                throw new RESessionException("field name: " + parameterNames.get(columnIndex) + ",  type: " + parameterTypes.get(columnIndex).name() + ", detail field not set ,field name :" + entry.getKey());
            }
            //check type here
            switch (map.get(entry.getKey())) {
                case Boolean:
                    if (!(entry.getValue() instanceof Boolean)) {
                        throw new RESessionException("detail field type error. Field name:" + parameterNames.get(columnIndex) + ", detail field name: " + entry.getKey() + ", needed type:" + map.get(entry.getKey()) + ", given type: " + (entry.getValue() == null ? null : entry.getValue().getClass().getName()));
                    }
                    break;
                case Int:
                    if (!(entry.getValue() instanceof Integer)) {
                        throw new RESessionException("detail field type error. Field name:" + parameterNames.get(columnIndex) + ", detail field name: " + entry.getKey() + ", needed type:" + map.get(entry.getKey()) + ", given type: " + (entry.getValue() == null ? null : entry.getValue().getClass().getName()));
                    }
                    break;
                case Long:
                    if (!(entry.getValue() instanceof Long)) {
                        throw new RESessionException("detail field type error. Field name:" + parameterNames.get(columnIndex) + ", detail field name: " + entry.getKey() + ", needed type:" + map.get(entry.getKey()) + ", given type: " + (entry.getValue() == null ? null : entry.getValue().getClass().getName()));
                    }
                    break;
                case Float:
                    if (!(entry.getValue() instanceof Float)) {
                        throw new RESessionException("detail field type error. Field name:" + parameterNames.get(columnIndex) + ", detail field name: " + entry.getKey() + ", needed type:" + map.get(entry.getKey()) + ", given type: " + (entry.getValue() == null ? null : entry.getValue().getClass().getName()));
                    }
                    break;
                case Double:
                    if (!(entry.getValue() instanceof Double)) {
                        throw new RESessionException("detail field type error. Field name:" + parameterNames.get(columnIndex) + ", detail field name: " + entry.getKey() + ", needed type:" + map.get(entry.getKey()) + ", given type: " + (entry.getValue() == null ? null : entry.getValue().getClass().getName()));
                    }
                    break;
                case String:
                    if (!(entry.getValue() instanceof String)) {
                        throw new RESessionException("detail field type error. Field name:" + parameterNames.get(columnIndex) + ", detail field name: " + entry.getKey() + ", needed type:" + map.get(entry.getKey()) + ", given type: " + (entry.getValue() == null ? null : entry.getValue().getClass().getName()));
                    }
                    break;
                // Only the six scalar detail types are accepted, the same set build() allows when
                // the column is declared.
                default:
                    throw new RESessionException("detail field type not support! Field name:" + parameterNames.get(columnIndex) + ", detail field name: " + entry.getKey() + ", given type: " + (entry.getValue() == null ? null : entry.getValue().getClass().getName()));
            }
        }
    }

    /**
     * Stores the value boxed, overwriting any earlier value for that column in the current row; a
     * null value is stored and later rejected by add() only for non-nullable columns.
     */
    private void setValue(int columnIndex, REFieldType type, Object value) throws RESessionException {
        if (!checkColumnTypeOK(columnIndex, type)) {
            throw new RESessionException("field name: " + parameterNames.get(columnIndex) + ", needed type: " + parameterTypes.get(columnIndex).name() + ", given type: " + type.name(), TYPE_ERROR_EXCEPTION);
        }
        parameterValues.put(columnIndex, value);
    }

    @Override
    public void setBoolean(int columnIndex, boolean value) throws RESessionException {
        setValue(columnIndex, REFieldType.Boolean, value);
    }

    @Override
    public void setBooleans(int columnIndex, boolean[] value) throws RESessionException {
        setValue(columnIndex, REFieldType.Booleans, value);
    }

    @Override
    public void setInt(int columnIndex, int value) throws RESessionException {
        setValue(columnIndex, REFieldType.Int, value);
    }

    @Override
    public void setInts(int columnIndex, int[] value) throws RESessionException {
        setValue(columnIndex, REFieldType.Ints, value);
    }

    @Override
    public void setLong(int columnIndex, long value) throws RESessionException {
        setValue(columnIndex, REFieldType.Long, value);
    }

    @Override
    public void setLongs(int columnIndex, long[] value) throws RESessionException {
        setValue(columnIndex, REFieldType.Longs, value);
    }

    @Override
    public void setFloat(int columnIndex, float value) throws RESessionException {
        setValue(columnIndex, REFieldType.Float, value);
    }

    @Override
    public void setFloats(int columnIndex, float[] value) throws RESessionException {
        setValue(columnIndex, REFieldType.Floats, value);
    }

    @Override
    public void setDouble(int columnIndex, double value) throws RESessionException {
        setValue(columnIndex, REFieldType.Double, value);
    }

    @Override
    public void setDoubles(int columnIndex, double[] value) throws RESessionException {
        setValue(columnIndex, REFieldType.Doubles, value);
    }

    @Override
    public void setBinary(int columnIndex, byte[] value) throws RESessionException {
        setValue(columnIndex, REFieldType.Binary, value);
    }

    @Override
    public void setBinaries(int columnIndex, byte[][] value) throws RESessionException {
        setValue(columnIndex, REFieldType.Binaries, value);
    }

    @Override
    public void setString(int columnIndex, String value) throws RESessionException {
        setValue(columnIndex, REFieldType.String, value);
    }

    @Override
    public void setStrings(int columnIndex, String[] value) throws RESessionException {
        setValue(columnIndex, REFieldType.Strings, value);
    }

    @Override
    public void setDoc(int columnIndex, GenericRecord value) throws RESessionException {
        setValue(columnIndex, REFieldType.Doc, value);
    }

    @Override
    public void setDocs(int columnIndex, GenericRecord[] value) throws RESessionException {
        setValue(columnIndex, REFieldType.Docs, value);
    }

    /**
     * Validates the map, then stores the String from transferStructMap2String rather than the map,
     * so later changes to the caller's map do not alter the row.
     */
    public void setStruct(int columnIndex, Map value) throws RESessionException {
        checkStructTypeOk(columnIndex, value, REFieldType.Struct);
        setValue(columnIndex, REFieldType.Struct, REAvroFormatter.transferStructMap2String(value));
    }

    /**
     * Every map must be non-null and non-empty and pass the detail check against Structs; the
     * array is fully checked before setValue, so one bad element leaves the column unchanged.
     */
    public void setStructs(int columnIndex, Map[] value) throws RESessionException {
        String[] v = new String[value.length];
        // Starts at -1 and is pre-incremented, so the first map lands in v[0].
        int idx = -1;
        for (Map m : value) {
            if (m == null || m.isEmpty()) {
                throw new RESessionException("null map or empty map occur in the map array!");
            }
            checkStructTypeOk(columnIndex, m, REFieldType.Structs);
            v[++idx] = REAvroFormatter.transferStructMap2String(m);
        }
        setValue(columnIndex, REFieldType.Structs, v);
    }

    /**
     * Name-based setters resolve the column through parameterIdxs and delegate to the index-based
     * setter; an unknown name throws before any type check.
     */
    @Override
    public void setBoolean(String colName, boolean value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setBoolean(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setInt(String colName, int value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setInt(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setLong(String colName, long value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setLong(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setFloat(String colName, float value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setFloat(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setDouble(String colName, double value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setDouble(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setString(String colName, String value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setString(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setBinary(String colName, byte[] value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setBinary(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setDoc(String colName, GenericRecord value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setDoc(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setBooleans(String colName, boolean[] value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setBooleans(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setInts(String colName, int[] value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setInts(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setLongs(String colName, long[] value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setLongs(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setFloats(String colName, float[] value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setFloats(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setDoubles(String colName, double[] value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setDoubles(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setStrings(String colName, String[] value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setStrings(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setBinaries(String colName, byte[][] value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setBinaries(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    @Override
    public void setDocs(String colName, GenericRecord[] value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setDocs(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    public void setStruct(String colName, Map value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setStruct(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    public void setStructs(String colName, Map[] value) throws RESessionException {
        if (parameterIdxs.containsKey(colName)) {
            setStructs(parameterIdxs.get(colName), value);
        } else {
            throw new RESessionException("not such column: " + colName);
        }
    }

    /**
     * Finishes the current row in a fixed order: pack limit check, sealing a full pack, non-null
     * check, then encoding and clearing the row.
     */
    @Override
    public void add() throws RESessionException, REFormatterException {
        // Checked before sealing, so the seal below can bring the count to 101; the add after that
        // throws until flush() empties the list.
        if (avroPacs.size() > maxPacNum) {
            throw new RESessionException("too many pacs stored, please send them first before add new batch");
        }

        // Seals rows added earlier, not the current one: with 300 KB rows, the fifth add sees
        // curPacSize at 1.2 MB, seals the first four into one pack, and the fifth row starts the
        // next pack.
        if (curPacSize >= maxPacSize) {
            recordSizeInAvroPacs.add(formattedRecords.size());
            avroPacs.add(REAvroFormatter.FormatAvroRecords2DocsBytes(doc_schema_name, formattedRecords, parameterNames, parameterTypes, user_desc));
            formattedRecords.clear();
            curPacSize = 0;
        }
        //reject null values in non-nullable columns
        for (Map.Entry<Integer, Boolean> entry : parameterNullables.entrySet()) {
            // Missing and explicitly null values are treated alike. If this throws, the row's
            // values are kept so the caller can set the column and call add() again; a seal done
            // just above is not undone.
            if (!entry.getValue() && parameterValues.get(entry.getKey()) == null) {
                throw new RESessionException("column can not be null ! colName: " + parameterNames.get(entry.getKey()));
            }
        }
        // Encoded before the values are cleared, so a formatter exception also leaves the row's
        // values in place.
        byte[] rec = REAvroFormatter.FormatMap2AvroBytes(parameterNames, parameterTypes, parameterValues);
        //clear parameter value
        parameterValues.clear();
        //add the avro record into formattedRecords
        curPacSize += rec.length;
        formattedRecords.add(rec);
    }

    /**
     * Seals the open pack if it has rows, then sends every sealed pack oldest first; with nothing
     * added and nothing sealed it returns without sending.
     */
    @Override
    public void flush() throws RESessionException, REConnectionException, REFormatterException {
        recordSizeInAvroPacs.add(formattedRecords.size());
        if (formattedRecords.size() > 0) {
            avroPacs.add(REAvroFormatter.FormatAvroRecords2DocsBytes(doc_schema_name, formattedRecords, parameterNames, parameterTypes, user_desc));
            formattedRecords.clear();
        }
        if (avroPacs.isEmpty()) {
            return;
        }

        // Reset before sending because the open pack is now empty; a failed send leaves it at zero
        // with the unsent packs still queued.
        curPacSize = 0;

        // Packs go out in the order they were sealed, and each is dropped once sent. If a send
        // throws, a later flush sends only the packs that did not go out.
        while (!avroPacs.isEmpty()) {
            sender.send(avroPacs.getFirst());
            avroPacs.removeFirst();
        }
        recordSizeInAvroPacs.clear();
    }

    /**
     * Always returns true; the name takes effect at the next seal in add() or flush().
     */
    public boolean setDocSchemaName(String doc_schema_name) {
        this.doc_schema_name = doc_schema_name;
        return true;
    }

    /**
     * Always returns true; the map is kept by reference and read at each later seal.
     */
    public boolean setUserDesc(HashMap<String, String> user_desc) {
        this.user_desc = user_desc;
        return true;
    }

    /**
     * The lifecycle calls pass straight to the sender and none touches buffered rows or packs, so
     * rows not flushed before closeGracefully or shutdown are not sent by this class.
     */
    @Override
    public void start() throws REConnectionException {
        sender.start();
    }

    @Override
    public void closeGracefully() throws REConnectionException {
        sender.stopGracefully();
    }

    @Override
    public void shutdown() throws REConnectionException {
        sender.interrupt();
    }
}
