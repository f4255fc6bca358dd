package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive.REAbstractReceiveMessageHandler;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.REMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * 已以Json格式化数据的处理接口类
 *
 * 需实现其中的handle方法来自行完成对接受到的REMessage的处理
 *
 */
public abstract class JsonHandler extends REAbstractReceiveMessageHandler<REMessage> {

    /**
     * Builds {docSchemaName, userDesc, data}, where data holds one object per record keyed by
     * column name, then hands the JSON text to the subclass.
     */
    @Override
    public boolean handle(REMessage message) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("docSchemaName", message.docSchemaName);
        HashMap<String, Object> userDescMap = new HashMap<String, Object>();
        if (message.userDesc != null) {
            userDescMap.putAll(message.userDesc);
        }
        jsonObj.put("userDesc", userDescMap);
        JSONArray data = new JSONArray(message.data.size());
        String[] names = message.colNames;
        // The column count comes from colNames, so every record and types must have at least that
        // many entries or indexing throws.
        final int size = names.length;
        REFieldType[] types = message.types;
        for (Object[] rec : message.data) {
            JSONObject jsonRec = new JSONObject();
            for (int i = 0; i < size; ++i) {
                jsonRec.put(names[i], getJsonValue(rec[i], types[i]));
            }
            data.add(jsonRec);
        }
        jsonObj.put("data", data);
        return handle(jsonObj.toJSONString());
    }

    // 负的类型索引表示数组类型，-10 为元素是 Map 的数组
    private Object getJsonValue(Object v, REFieldType type) {
        // A null value, an unset nullable column, becomes JSON null. A Doc is an Avro
        // GenericRecord, whose toString() is its JSON text. Otherwise an array type's v must be a
        // Java array, primitive or object; Array.getLength throws on any other value.
        if (v == null) {
            return null;
        }
        if (type == REFieldType.Doc) {
            return JSON.parseObject(v.toString());
        }
        if (type.getTypeIndex() < 0) {
            int n = Array.getLength(v);
            JSONArray array = new JSONArray(n);
            if (type == REFieldType.Structs) {
                for (int i = 0; i < n; ++i) {
                    // Each element must be a Map, and it is wrapped as a JSON object.
                    array.add(new JSONObject((Map) Array.get(v, i)));
                }
            } else {
                for (int i = 0; i < n; ++i) {
                    // Array.get boxes primitive elements, e.g. int[]{1,2} becomes [1,2]; each
                    // element goes through its element type, so a Docs element becomes an object.
                    array.add(getJsonValue(Array.get(v, i), REFieldType.getType(-type.getTypeIndex())));
                }
            }
            return array;
        }
        // Non-array values pass through unchanged.
        return v;
    }

    /**
     * 实现对收到的Json格式化的字符处理
     */
    public abstract boolean handle(String message);
}
