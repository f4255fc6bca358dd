/*
 * Holds one batch of rows in column-array form: colNames and types are parallel arrays indexed by
 * column position, and each Object[] in data is one row whose cells follow that same column order.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;

import java.util.List;
import java.util.Map;

public class REMessage {

    public static final String VERSION = "v1";
    public String[] colNames;
    public REFieldType[] types;
    /**
     * Rows are read by position, so each row needs at least colNames.length cells.
     */
    public List<Object[]> data;
    public String docSchemaName;
    public Map<String, String> userDesc;

    public REMessage() {
    }

    public REMessage(final String[] colNames, final REFieldType[] types, final List<Object[]> data, final String docSchemaName, final Map<String, String> userDesc) {
        this.colNames = colNames;
        this.types = types;
        this.data = data;
        this.docSchemaName = docSchemaName;
        this.userDesc = userDesc;
    }
}
