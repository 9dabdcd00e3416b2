package com.garnovel.common.cfgservice.export;

import java.util.List;

/**
 * Beans of this type come from the application context; methods on the implementing class whose
 * names end in Export and which return java.util.List become exporters.
 */
public interface CfgExportListener {

    /**
     * any method with a xxxExport suffix(xxx is the baseName of the config, like prod_feature, prod_list ) will be called periodically.<br>
     * one CfgExportListener bean can have multiple methods ending with Export,
     * but mustn't have overload methods with the same name!<br>
     * when the xxxExport method was called, it should return the entire contents located in the database<br>
     * @return All entries in the database
     */
    default List xxxExport() {
        // The name xxxExport is excluded when exporters are collected, so these defaults are never
        // called.
        return null;
    }

    /**
     * @param serviceId
     * <br>
     * a method named serviceCfgExport will be called periodically,method
     * parameter serviceId ，determine the name of the exported export file. <br>
     * for example：serviceId is 316，then export file is serviceCfg316 <br>
     * when you need to manage the configuration(serviceCfg316) according the
     *  serviceId param 316 ，it will be useful. <br>
     * @return All entries in the database
     */
    default List xxxExport(int serviceId) {
        return null;
    }
}
