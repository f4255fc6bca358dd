/*
 * Collects column definitions by name and turns them into a RESendSession that addresses columns
 * by integer index. addColumn may be called repeatedly for one name, the last call setting its
 * type and nullability. build() validates struct columns, numbers the columns and opens a new
 * session, with its own sender, on each call.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.REAbstractSession;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.send.REAbstractSendSessionBuilder;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RESessionException;

import java.util.HashMap;
import java.util.Map;

public class RESendSessionBuilder extends REAbstractSendSessionBuilder {

    String namesrv;
    String topic;
    /**
     * -1 and null are the values handed to the session and its sender when the setters are not
     * called.
     */
    private int timeoutMillisec;
    private String tag;

    static class ColInfo {

        public String name;
        public REFieldType type;
        public boolean nullable;

        public ColInfo(String name, REFieldType type, boolean nullable) {
            this.name = name;
            this.type = type;
            this.nullable = nullable;
        }
    }
    /**
     * Keyed by column name, so each name yields exactly one column.
     */
    HashMap<String, ColInfo> cols;

    public RESendSessionBuilder(String namesrv, String topic) {
        this.namesrv = namesrv;
        this.topic = topic;
        this.cols = new HashMap<>();
        this.timeoutMillisec = -1;
        this.tag = null;
    }

    public void setTimeoutMillisec(int timeoutmillisec) {
        this.timeoutMillisec = timeoutmillisec;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean addColumn(String name, REFieldType type, boolean nullable) {
        if (cols.containsKey(name)) {
            ColInfo col = cols.get(name);
            col.type = type;
            col.nullable = nullable;
        } else {
            cols.put(name, new ColInfo(name, type, nullable));
        }
        return true;
    }

    @Override
    public REAbstractSession build() throws RESessionException, REConnectionException {
        // A session needs at least one column.
        if (cols.isEmpty()) {
            throw new RESessionException("no columns set");
        }
        HashMap<Integer, String> parameterNames = new HashMap<>(cols.size());
        HashMap<Integer, REFieldType> parameterTypes = new HashMap<>(cols.size());
        HashMap<Integer, Boolean> parameterNullables = new HashMap<>(cols.size());
        // Indices follow the HashMap's iteration order over cols, which need not match the order
        // of addColumn calls, so the index-based setters depend on this order rather than on call
        // order.
        int idx = 0;
        for (ColInfo col : cols.values()) {
            parameterNames.put(idx, col.name);
            parameterTypes.put(idx, col.type);
            //check struct parameter
            if (col.type == REFieldType.Struct || col.type == REFieldType.Structs) {
                // Struct columns need a detail map for their name, and each detail type must be
                // one of six scalars, the same set checkStructTypeOk accepts when values are set.
                if (col.type.getDetail(col.name) == null) {
                    throw new RESessionException("columns detail not set ! column :" + col.name + " , column type :" + col.type);
                }
                for (Map.Entry<String, REFieldType> entry : col.type.getDetail(col.name).entrySet()) {
                    switch (entry.getValue()) {
                        case Boolean:
                        case Int:
                        case Long:
                        case Float:
                        case Double:
                        case String:
                            break;
                        default:
                            throw new RESessionException("column detail error! column " + col.name + ", type " + col.type + "detail name: " + entry.getKey() + " ,given type: " + entry.getValue());
                    }
                }
            }
            parameterNullables.put(idx, col.nullable);
            idx++;
        }
        return new RESendSession(namesrv, topic, tag, parameterNames, parameterTypes, parameterNullables, timeoutMillisec);
    }

}
