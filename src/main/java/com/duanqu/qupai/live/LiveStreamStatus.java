package com.duanqu.qupai.live;

/**
 * 直播流状态
 */
public abstract class LiveStreamStatus {

  /**
   * 上传缓冲区:FREE（带宽足够，正常状态）
   */
  public static final int BUFFER_FREE = 1;

  /**
   * 上传缓冲区:LOW
   */
  public static final int BUFFER_LOW = 2;

  /**
   * 上传缓冲区:HIGH
   */
  public static final int BUFFER_HIGH = 3;

  /**
   * 上传缓冲区:FULL
   */
  public static final int BUFFER_FULL = 4;

  /**
   * 直播网络状态:CONNECTION_START（直播连接启动）
   */
  public static final int CONNECTION_START = 1;

  /**
   * 直播网络状态:CONNECTION_ESTABLISHED（直播连接已建立）
   */
  public static final int CONNECTION_ESTABLISHED = 2;

  /**
   * 直播网络状态:CONNECTION_CLOSED(直播连接关闭)
   */
  public static final int CONNECTION_CLOSED = 4;

  /**
   * 直播网络状态:CONNECTION_ERROR_MEM（内存错误）
   */
  public static final int CONNECTION_ERROR_MEM = -12;

  /**
   * 直播网络状态:CONNECTION_ERROR_IO(网络出错)
   */
  public static final int CONNECTION_ERROR_IO = -5;

  /**
   * 直播网络状态:CONNECTION_ERROR_BROKENPIPE(网络断开)
   */
  public static final int CONNECTION_ERROR_BROKENPIPE = -32;

  /**
   * 直播网络状态：CONNECTION_ERROR_INVALIDARGUMENT(参数无效)
   */
  public static final int CONNECTION_ERROR_INVALIDARGUMENT = -22;

  /**
   * 直播网络状态：CONNECTION_ERROR_NETWORKUNREACHABLE(无法连接服务器)
   */
  public static final int CONNECTION_ERROR_NETWORKUNREACHABLE = -101;

  /**
   * 直播网络状态：CONNECTION_ERROR_NETWORKCLOSEDBYPEER(网络连接关闭)
   */
  public static final int CONNECTION_ERROR_NETWORKCLOSEDBYPEER = -104;

  /**
   * 直播网络状态：CONNECTION_ERROR_TIMEOUT(网络连接超时)
   */
  public static final int CONNECTION_ERROR_TIMEOUT = -110;

  /**
   * 直播网络状态:CONNECTION_ERROR_AUTH
   */
  public static final int CONNECTION_ERROR_AUTH = -1313558101;

  /**
   * 获取已发送数据量
   * @return 发送数据的字节数
   */
  public abstract long getVideoData();

  /**
   * 获取已发送帧数
   * @return 发送的帧数量
   */
  public abstract int getVideoFrameCount();

  /**
   * 获取缓冲器中帧数量
   * @return 在缓冲器中帧的数量
   */
  public abstract int getVideoBufferCount();

  /**
   * 获取掉帧数量
   * @return 掉帧数量
   */
  public abstract int getVideoDroppedFrameCount();

  /**
   * 视频延时
   * @return 从采集视频到发送到服务器的时间间隔
   */
  public abstract long getVideoDelay();

  /**
   * 获取音频数据量
   * @return 音频数据字节数
   */
  public abstract long getAudioData();

  /**
   * 获取网络带宽
   * @return 网络带宽
   */
  public abstract int getNetworkBandwidth();
}
