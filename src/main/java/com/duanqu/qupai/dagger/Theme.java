/*
 * Injection qualifier that tags a theme value, as on VideoSessionClient.getTheme.
 */
package com.duanqu.qupai.dagger;

import javax.inject.Qualifier;

@Qualifier
public @interface Theme { }
