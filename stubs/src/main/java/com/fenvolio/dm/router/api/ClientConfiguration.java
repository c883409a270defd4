/*
 * Stand-in: part of a small replacement for the message router client library, which is another
 * product and cannot be had here. See the README, section "Stand-ins".
 */
package com.fenvolio.dm.router.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The router client's settings, kept as plain values. The stand-in client reads the urls, the
 * identity and the ack timeout; the others are held for the configuration's sake only.
 */
public class ClientConfiguration {

    private String location;
    private List urls = new ArrayList();
    private String namingHost;
    private String keyStorePath;
    private String keyStorePassword;
    private String trustStorePath;
    private String trustStorePassword;
    private String socketFactory;
    private String certificateSelector;
    private String securityProvider;
    private String identity;
    private int receiverThreads;
    private int senderThreads;
    private int proxyPort;
    private String proxyHost;
    private String proxyLogin;
    private String proxyPassword;
    private long chunkAckTimeout;
    private long chunkDelayInterval;
    private long chunkRetryCount;
    private int chunkSize;
    private long reliableSendTimeout;
    /** milliseconds to wait for the router's ack of a message that asks for one */
    private long ackTimeout = 5000;
    private final MessageProtocol messageProtocol = new MessageProtocol();

    public void setLocation(String location) {
        this.location = location;
    }

    public List getUrls() {
        return urls;
    }

    public void setUrls(List urls) {
        this.urls = urls;
    }

    public void setNamingHost(String namingHost) {
        this.namingHost = namingHost;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public void setSocketFactory(String socketFactory) {
        this.socketFactory = socketFactory;
    }

    public void setCertificateSelector(String certificateSelector) {
        this.certificateSelector = certificateSelector;
    }

    public void setSecurityProvider(String securityProvider) {
        this.securityProvider = securityProvider;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setReceiverThreads(int receiverThreads) {
        this.receiverThreads = receiverThreads;
    }

    public void setSenderThreads(int senderThreads) {
        this.senderThreads = senderThreads;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyLogin(String proxyLogin) {
        this.proxyLogin = proxyLogin;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setChunkAckTimeout(long chunkAckTimeout) {
        this.chunkAckTimeout = chunkAckTimeout;
    }

    public void setChunkDelayInterval(long chunkDelayInterval) {
        this.chunkDelayInterval = chunkDelayInterval;
    }

    public void setChunkRetryCount(long chunkRetryCount) {
        this.chunkRetryCount = chunkRetryCount;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public void setReliableSendTimeout(long reliableSendTimeout) {
        this.reliableSendTimeout = reliableSendTimeout;
    }

    public long getAckTimeout() {
        return ackTimeout;
    }

    public MessageProtocol getMessageProtocol() {
        return messageProtocol;
    }
}
