/*
 * Plain field holder read and written by native code, describing a stream's duration, video
 * geometry and color range, and audio parameters. The color range is kept as an int and mapped to
 * ColorRange on request.
 */
package com.duanqu.qupai.media;

import com.duanqu.qupai.jni.AccessedByNative;
import com.duanqu.qupai.utils.Assert;

@AccessedByNative
public class MediaFormat {

  public long duration;

  public int videoWidth;
  public int videoHeight;
  public int videoRotation;
  private int videoColorRange;

  /**
   * Stored values 0, 1 and 2 map to UNSPECIFIED, MPEG and JPEG; any other value goes to
   * Assert.fail, whose result is returned.
   */
  public ColorRange getColorRange() {
    switch (videoColorRange) {
      case 0:
        return ColorRange.UNSPECIFIED;
      case 1:
        return ColorRange.MPEG;
      case 2:
        return ColorRange.JPEG;
    }
    return Assert.fail("invalid color range: " + videoColorRange);
  }

  public int audioSampleRate;
  public int audioChannels;
  public int audioDepth;
}
