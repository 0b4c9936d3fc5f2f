/*
 * Collects arguments in a Bundle; get() creates the subclass's fragment via newInstance() and
 * attaches that Bundle.
 */
package com.duanqu.qupai.dialog;

import android.app.Fragment;
import android.os.Bundle;

public abstract class DialogBuilder {

    protected abstract Fragment newInstance();

    protected final Bundle _Data = new Bundle();

    public Fragment get() {
        Fragment f = newInstance();
        f.setArguments(_Data);

        return f;
    }
}
