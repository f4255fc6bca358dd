/*
 * Single-method factory contract: build returns a configured T or throws REException.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REException;

public interface REBuilder <T> {
    public T build() throws REException;
    
}
