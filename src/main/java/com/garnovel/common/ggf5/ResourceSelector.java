/*
 * Supplies, for a given Param, the main resource and an ordered list of backup resources.
 */
package com.garnovel.common.ggf5;

import com.garnovel.common.ggf5.resource.Param;
import com.garnovel.common.ggf5.resource.ResourceWrapper;

import java.util.List;

public interface ResourceSelector {

    /**
     * 获取主资源
     */
    ResourceWrapper getMainResource(Param param);

    /**
     * 获取备用资源
     */
    List<ResourceWrapper> getBackUpResources(Param param);

}
