package com.duanqu.qupai.engine.session;

import android.content.Context;

import java.io.Serializable;

/**
 * Abstraction of session client factory, factory is an argument of session page request.
 */
public abstract class SessionClientFactory implements Serializable {

    /**
     * factory is the Serializable data set on the page request, handed back when the client is
     * created.
     */
    public abstract VideoSessionClient createSessionClient(Context context, Serializable factory);

}
