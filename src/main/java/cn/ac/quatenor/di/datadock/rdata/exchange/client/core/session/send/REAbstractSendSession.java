/*
 * Declares a send session that fills one record at a time through typed setters, each addressed by
 * column position or by column name. add queues the record and flush pushes the queued data out.
 * The value kinds follow REFieldType, with a scalar setter for each positive code from Boolean to
 * Doc and an array setter for the matching negative code.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.send;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.REAbstractSession;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RESessionException;

import org.apache.avro.generic.GenericRecord;

/**
 * this class is abstract of a sender session. A sender session contains substantial send action
 * (add and flush process). After build a sender session, it could set column values, add the
 * record and flush the buffered data.
 *
 * @param <Message>
 */
public abstract class REAbstractSendSession<Message> extends REAbstractSession{

  /**
   * Every setter comes as two overloads, one taking a column index and one a column name, and each
   * reports a bad column or value through RESessionException.
   */
  public abstract void setBoolean(int columnIndex, boolean value) throws RESessionException;

  public abstract void setBoolean(String columnName, boolean value) throws RESessionException;

  public abstract void setInt(int columnIndex, int value) throws RESessionException;

  public abstract void setInt(String columnName, int value) throws RESessionException;

  public abstract void setLong(int columnIndex, long value) throws RESessionException;

  public abstract void setLong(String columnName, long value) throws RESessionException;

  public abstract void setFloat(int columnIndex, float value) throws RESessionException;

  public abstract void setFloat(String columnName, float value) throws RESessionException;

  public abstract void setDouble(int columnIndex, double value) throws RESessionException;

  public abstract void setDouble(String columnName, double value) throws RESessionException;

  public abstract void setString(int columnIndex, String value) throws RESessionException;

  public abstract void setString(String columnName, String value) throws RESessionException;

  public abstract void setBinary(int columnIndex, byte[] value) throws RESessionException;

  public abstract void setBinary(String columnName, byte[] value) throws RESessionException;

  /**
   * Doc values are Avro GenericRecord objects, so a nested document carries its own schema.
   */
  public abstract void setDoc(int columnIndex, GenericRecord value) throws RESessionException;

  public abstract void setDoc(String columnName, GenericRecord value) throws RESessionException;

  /**
   * Array setters match the negative REFieldType codes, for example setInts matches Ints (-2).
   */
  public abstract void setBooleans(int columnIndex, boolean[] value) throws RESessionException;

  public abstract void setBooleans(String columnName, boolean[] value) throws RESessionException;

  public abstract void setInts(int columnIndex, int[] value) throws RESessionException;

  public abstract void setInts(String columnName, int[] value) throws RESessionException;

  public abstract void setLongs(int columnIndex, long[] value) throws RESessionException;

  public abstract void setLongs(String columnName, long[] value) throws RESessionException;

  public abstract void setFloats(int columnIndex, float[] value) throws RESessionException;

  public abstract void setFloats(String columnName, float[] value) throws RESessionException;

  public abstract void setDoubles(int columnIndex, double[] value) throws RESessionException;

  public abstract void setDoubles(String columnName, double[] value) throws RESessionException;

  public abstract void setStrings(int columnIndex, String[] value) throws RESessionException;

  public abstract void setStrings(String columnName, String[] value) throws RESessionException;

  /**
   * Each byte[] in the outer array is one binary element, so the column holds a list of byte
   * sequences.
   */
  public abstract void setBinaries(int columnIndex, byte[][] value) throws RESessionException;

  public abstract void setBinaries(String columnName, byte[][] value) throws RESessionException;

  public abstract void setDocs(int columnIndex, GenericRecord[] value) throws RESessionException;

  public abstract void setDocs(String columnName, GenericRecord[] value) throws RESessionException;

  /**
   * add declares REFormatterException beside RESessionException, so callers must handle encoding
   * failures at this step as well as at flush.
   */
  public abstract void add() throws RESessionException, REFormatterException;

  /**
   * flush is the only method declared in this class that also throws REConnectionException, so it
   * is the step where buffered data meets the connection. It may still throw session and formatter
   * errors.
   */
  public abstract void flush() throws RESessionException, REConnectionException, REFormatterException;
}
