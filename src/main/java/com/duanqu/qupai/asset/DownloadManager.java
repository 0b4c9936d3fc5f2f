/*
 * Empty abstract base type that declares no members of its own.
 */
package com.duanqu.qupai.asset;

public abstract class DownloadManager {

}
