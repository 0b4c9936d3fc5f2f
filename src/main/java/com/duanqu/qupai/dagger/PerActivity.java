package com.duanqu.qupai.dagger;

import javax.inject.Scope;

/**
 * A scoping annotation to permit overlapping dependencies tied to a
 * Activities's lifetime.
 */
@Scope
public @interface PerActivity { }
