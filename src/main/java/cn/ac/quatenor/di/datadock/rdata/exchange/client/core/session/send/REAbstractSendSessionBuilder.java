package cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.send;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.REAbstractSessionBuilder;

/**
 * this class is abstract of a builder for sender sessions. Columns are declared on the builder
 * before the sender session is built.
 */
public abstract class REAbstractSendSessionBuilder extends REAbstractSessionBuilder{

  /**
   * Declares one column with its type and whether it accepts null. The send session's name-based
   * setters refer to this name.
   */
  public abstract boolean addColumn(String columnName, REFieldType fieldType, boolean nullable);

}
