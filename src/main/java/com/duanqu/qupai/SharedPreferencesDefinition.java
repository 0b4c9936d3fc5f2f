/*
 * Constants only: a preference file name and two keys for beauty tips.
 */
package com.duanqu.qupai;

public class SharedPreferencesDefinition {

    public final static String PREFS_BEAUTY_TUTORIAL = "com.duanqu.qupai.tutorial.beauty_tips";
    public static final String BEAUTYTIPSOPEN = "BEAUTYTIPSOPEN";
    public static final String BEAUTYTIPSCLOSE = "BEAUTYTIPSCLOSE";
}
