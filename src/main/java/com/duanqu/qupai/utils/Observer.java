/*
 * Callback that receives the sender and the data for each notification.
 */
package com.duanqu.qupai.utils;

public interface Observer {

    void update(Observable observable, Object content);

}
