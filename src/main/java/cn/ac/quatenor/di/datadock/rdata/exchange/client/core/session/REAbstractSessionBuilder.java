/*
 * Declares a builder whose build produces a session or throws REException.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REException;

public abstract class REAbstractSessionBuilder {

  public abstract REAbstractSession build() throws REException;

}
