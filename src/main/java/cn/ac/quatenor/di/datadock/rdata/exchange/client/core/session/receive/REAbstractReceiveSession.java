/*
 * Marks receiving sessions and adds nothing to the start and close contract it inherits.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.REAbstractSession;

public abstract class REAbstractReceiveSession extends REAbstractSession {
}
