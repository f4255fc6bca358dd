/*
 * Enumerates the field types a column can carry, each with an integer code where a positive code
 * is a single value and its negation is the array form, for example Int is 2 and Ints is -2.
 * getTypeIndex and getType convert between a constant and its code. Each constant also owns a
 * lazily created map from a string key to a name-to-type map. addDetail or setDetail fill that map
 * and getDetail reads it.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.core;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public enum REFieldType {

  Boolean(1), Booleans(-1),
  Int(2), Ints(-2),
  Long(3), Longs(-3),
  Float(5), Floats(-5),
  Double(6), Doubles(-6),
  Binary(7), Binaries(-7),
  String(8), Strings(-8),
  Doc(9), Docs(-9),
  Struct(10), Structs(-10);

  /**
   * The code returned by getTypeIndex and matched by getType; the sign picks single versus array.
   */
  int idx;
  /**
   * Created on first write. Enum constants are singletons, so every user of a type shares this
   * map, and it is a concurrent one so that threads may read and write it at once.
   */
  volatile ConcurrentHashMap<String, HashMap<String, REFieldType>> detailMap;

  private REFieldType(int idx) {
    this.idx = idx;

    this.detailMap = null;
  }

  public int getTypeIndex() {
    return idx;
  }

  /**
   * Inverse of getTypeIndex, so getType(-6) gives Doubles. Any code with no case, such as 0 or 4,
   * falls through to null, so callers must check the result.
   */
  public static REFieldType getType(int typeIndex) {
    switch (typeIndex) {
      case 1:
        return Boolean;
      case 2:
        return Int;
      case 3:
        return Long;
      case 5:
        return Float;
      case 6:
        return Double;
      case 7:
        return Binary;
      case 8:
        return String;
      case 9:
        return Doc;
      case 10:
        return Struct;

      case -1:
        return Booleans;
      case -2:
        return Ints;
      case -3:
        return Longs;
      case -5:
        return Floats;
      case -6:
        return Doubles;
      case -7:
        return Binaries;
      case -8:
        return Strings;
      case -9:
        return Docs;
      case -10:
        return Structs;
    }

    return null;
  }

  /**
   * Merges detail into the entry for key. When the key is new, the caller's map itself is stored
   * and the putAll then merges it into itself. When the key exists, its entries are copied into
   * the stored map, and equal names are overwritten.
   */
  public void addDetail(String key, HashMap<String, REFieldType> detail) {
    // Double-checked creation so that concurrent first writers end up sharing one map.
    if (detailMap == null) {
      synchronized (this) {
        if (detailMap == null) {
          detailMap = new ConcurrentHashMap<>();
        }
      }
    }

    if (!detailMap.containsKey(key)) {
      synchronized (detailMap) {
        if (!detailMap.containsKey(key)) {
          detailMap.put(key, detail);
        }
      }
    }

    HashMap<String, REFieldType> d = detailMap.get(key);
    synchronized (d) {
      d.putAll(detail);
    }
  }

  /**
   * Replaces any entry for key outright, unlike addDetail, which merges.
   */
  public void setDetail(String key, HashMap<String, REFieldType> detail) {
    if (detailMap == null) {
      synchronized (this) {
        if (detailMap == null) {
          detailMap = new ConcurrentHashMap<>();
        }
      }
    }

    detailMap.put(key, detail);
  }

  /**
   * Returns null both when nothing was ever stored on this constant and when key is absent.
   */
  public HashMap<String, REFieldType> getDetail(String key) {
    if (detailMap == null) {
      return null;
    }
    return detailMap.get(key);
  }

}
