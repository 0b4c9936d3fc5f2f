/*
 * Audio codec identifiers, each packed from a four-character code by FourCC.getValue.
 */
package com.duanqu.qupai.media;

import com.duanqu.qupai.utils.FourCC;

public class CodecID{
	
	public static final int AUDIO_PCM_LE = FourCC.getValue("sowt");
	public static final int AUDIO_AAC = FourCC.getValue("mp4a");
}
