/*
 * Deprecated; gives access to the session page request a screen was opened with.
 */
package com.duanqu.qupai.engine.session;

@Deprecated
public interface SessionPage {

    SessionPageRequest getPageRequest();

}
