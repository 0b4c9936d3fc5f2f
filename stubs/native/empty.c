/*
 * Stand-in for an engine library that can't be had (gnustl_shared, qupai-media-thirdparty): the
 * SDK loads it by name before qupai-media-jni and calls nothing in it, so it is empty.
 */
