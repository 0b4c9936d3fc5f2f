package com.duanqu.qupai.asset;

import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.bean.DIYOverlaySpecies;
import com.duanqu.qupai.bean.ResourceItem;
import com.duanqu.qupai.editor.PasterLocalInfo;

import java.util.List;

/**
 * 带有下载接口的AssetInfo资源仓库
 */
public abstract class AssetRepositoryInternal extends AssetRepository {


    /**
     * 获得DIY类别列表
     * @return
     */
    public abstract List<DIYOverlayCategory> getDIYOverlayCategoryList();

    /**
     * 获得指定类别的DIY贴纸列表
     * categoryId : 类别ID
     * @return
     */
    public abstract List<? extends AssetInfo> getDIYOverlayListByCategory(int categoryId);

    /**
     * 更新推荐新增标示
     * @param state
     */
    public abstract void updateDIYCategoryRecommendNews(int categoryId,int index,boolean state);

    /**
     * 添加素材类别
     * @param assetInfo
     * @return
     */
    public abstract boolean addAsset(AssetInfo assetInfo);

    /**
     * 修改素材
     * @param item
     */
    public abstract void updateResourceItem(ResourceItem item);
    /**
     * 获得资源本地信息
     * @param localId 本地id
     * @return
     */
    public abstract PasterLocalInfo getLocalInfo(long localId);

    /**
     * 更新资源
     * @param species 内容类别
     */
    public abstract void updatePaster(DIYOverlaySpecies species);

    /**
     * 获取下载管理器
     * @return
     */
    public abstract com.duanqu.qupai.asset.DownloadManager getPasterCategoryDownload();
}
