package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive.REAbstractReceiveMessageHandler;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RESessionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.REMessage;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.REMessageExt;

/**
 * 已格式化数据的处理接口类
 *
 * 需实现其中的handle方法来自行完成对接受到的REMessage的处理
 *
 */
public abstract class FormattedHandler extends REAbstractReceiveMessageHandler<REMessage> {

    /**
     * 将收到的REMessage转化为REMessageExt后调用其对应的handle方法
     *
     * @param message 从消息队列获得的数据
     */
    @Override
    public boolean handle(REMessage message) {
        // The subclass result is passed on unchanged; false makes the receive session ask for the
        // batch again.
        try {
            return handle(new REMessageExt(message));
        } catch (RESessionException ex) {
            // Thrown as an unchecked exception, so the receive session's catch sends the message
            // to the failure handler.
            throw new RuntimeException(ex);
        }
    }

    /**
     * 实现对收到的REMessageExt的处理
     */
    public abstract boolean handle(REMessageExt message);
}
