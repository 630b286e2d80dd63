/*
 * Declares custom usage-log queries whose parameters are all strings (ability, tenant, date, sort
 * column and direction) and whose results come back as lists of raw, untyped maps, one per row.
 */
package com.ai.bmg.usage_log.repository;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface UsageLogRepositoryCustom {

    List<Map> findUsageCountByAbilityIdAndRTenantIdGroupByDonedate(String abilityId, String tenantId, String isFail);
    List<Map> findUsageFailLogByAbilityIdAndDoneDateGroupByExtensionCode(String abilityId, String doneDate, String tenantIds);
    List<Map> findUsageFailLogByAbilityIdAndDoneDateAndExtensionCode(String abilityId, String doneDate, String extensionCode, String tenantIds);
    /**
     * This is the only method here that declares a checked Exception, so callers must catch or
     * propagate it.
     */
    List<Map> findAbilityInvokeCountInfoBetweenDate(String startTime,String endTime) throws Exception;
    List<Map> findAbilityServiceCatalogRatioBetweenDate(String startTime,String endTime);
    List<Map> findTenantServiceCatalogInfoBetweenDate(String startTime,String endTime);
    /**
     * The sort column and direction arrive as plain strings.
     */
    List<Map> findAbilityTenantExeInfoBetweenDate(String abilityName,String dateStart,String dateEnd,String orderByCol,String ascOrDesc);
}
