package com.duanqu.qupai.bean;

/**
 * The older name of a DIY overlay category, kept by AssetRepositoryInternal.updatePaster.
 */
public class DIYOverlaySpecies extends DIYOverlayCategory {
}
