/*
 * A page request that also carries a SessionClientFactory and its serializable data, so the opened
 * page can rebuild the video session client with getVideoSessionClient. The factory and data
 * travel inside the serialized request, and the copy constructor shares the same references.
 */
package com.duanqu.qupai.engine.session;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;

public abstract class SessionPageRequest extends PageRequest {
    private SessionClientFactory _Factory;
    private Serializable _FactoryData;

    protected SessionPageRequest(SessionPageRequest original) {
        this(original._Factory, original._FactoryData);
    }

    protected SessionPageRequest(SessionClientFactory factory, Serializable factory_data) {
        _Factory = factory;
        _FactoryData = factory_data;
    }

    protected SessionPageRequest() {
    }

    public SessionPageRequest setFactory(SessionClientFactory factory) {
        _Factory = factory;
        return this;
    }

    public SessionPageRequest setFactoryData(Serializable data) {
        _FactoryData = data;
        return this;
    }


    public VideoSessionClient getVideoSessionClient(Context context) {
        // Passes the stored factory data to the factory, so a client is rebuilt on the receiving
        // side.
        return _Factory.createSessionClient(context, _FactoryData);
    }

    @Override
    protected void marshall(Bundle bundle) {
        // Fails before anything is stored, so toIntent cannot produce an intent for a request
        // without a factory.
        if(_Factory == null) {
            throw new IllegalArgumentException("session client factory must not be null.");
        }
        super.marshall(bundle);
    }
}
