/*
 * Dagger qualifier annotation that marks an injected render request payload.
 */
package com.duanqu.qupai.ui.render;

import javax.inject.Qualifier;

@Qualifier
public @interface RenderRequestPayload {}
