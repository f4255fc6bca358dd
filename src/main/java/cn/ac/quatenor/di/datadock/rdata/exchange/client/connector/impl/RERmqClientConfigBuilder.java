/*
 * Holds the connection settings shared by the RocketMQ sender and receiver builders, with defaults
 * set in the constructor and fluent setters that return the subclass type through the
 * self-referencing parameter T. The subclass builders pass themselves to the client constructors,
 * which read these values through the getters. Choosing a version also writes a JVM-wide system
 * property read by the RocketMQ client, so it affects every client in the process, not just this
 * builder.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.util.EnvUtil;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;

/**
 * 所有 发送者 和 监听者 的构造器的基类
 * 定义了所有基类方法的builder
 */
public class RERmqClientConfigBuilder<T extends RERmqClientConfigBuilder> {
    
    public static enum RmqVersion{
        V3_X_X, V4_X_X
    }
    
    private String namesrvAddr;//rmq
    private String instanceName;
    private RmqVersion version;
    
    private String group;
    private String user;
    private String passwd;
    private boolean needAuth;

    /**
     * Resets the process-wide smart-message property to false each time any builder is created;
     * the group defaults to the local address with dots replaced by underscores plus an
     * unknown-group suffix.
     */
    public RERmqClientConfigBuilder() {
        System.setProperty("org.apache.rocketmq.client.sendSmartMsg", "false");
        
        this.namesrvAddr = "127.0.0.1";
        this.instanceName = String.valueOf(EnvUtil.getPid());
        this.version = RmqVersion.V3_X_X;
    
        this.user = "DEFAULT_USER";
        this.passwd = "DEFAULT_PWD";
        this.needAuth = false;
        this.group = EnvUtil.getLocalAddress().replace(".", "_")+ "_unknown_group";
    }
    public T setNamesrvAddr(String namesrvAddr) {
        this.namesrvAddr = namesrvAddr;
        // The unchecked cast holds only when a subclass binds T to itself, as the sender and
        // receiver builders do.
        return (T)this;
    }
    
    public T setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return (T)this;
    }
    
    public T setVersion(RmqVersion version) {
        System.setProperty("org.apache.rocketmq.client.sendSmartMsg", Boolean.toString(version == RmqVersion.V4_X_X));
        this.version = version;
        return (T)this;
    }

    public T setGroup(String group) {
        this.group = group;
        return (T)this;
    }

    public T needAuth(boolean needOrNot) {
        this.needAuth = needOrNot;
        return (T)this;
    }
    
    /**
     * Supplying credentials also switches authentication on; calling needAuth(false) afterwards
     * turns it off again while keeping the user and password.
     */
    public T setUser(String user, String passwd) {
        this.needAuth = true;
        this.user = user;
        this.passwd = passwd;
        return (T)this;
    }
    
    public String getInstanceName() {
        return instanceName;
    }
    
    public String getNamesrvAddr() {
        return namesrvAddr;
    }
   
    public RmqVersion getVersion() {
        return version;
    }
    
    public String getGroup() {
        return group;
    }

    public String getUser() {
        return user;
    }

    public String getPasswd() {
        return passwd;
    }

    public boolean needAuth() {
        return needAuth;
    }

    /**
     * Builds a fresh ACL hook from the current user and password on every call, so credentials
     * changed later affect only clients built afterwards.
     */
    AclClientRPCHook getAclRPCHook() {
        return new AclClientRPCHook(new SessionCredentials(user, passwd));
    }

}
