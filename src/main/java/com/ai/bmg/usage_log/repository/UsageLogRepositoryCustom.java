package com.ai.bmg.usage_log.repository;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface UsageLogRepositoryCustom {

    /**
     * Rows come back as raw Maps, so the compiler checks neither key names nor value types.
     */
    List<Map> findUsageCountByAbilityIdAndRTenantIdGroupByDonedate(String tenantId, String abilityId, String donedate);
    List<Map> findUsageFailLogByAbilityIdAndDoneDateGroupByExtensionCode(String abilityId, String startTime, String endTime);
    List<Map> findUsageFailLogByAbilityIdAndDoneDateAndExtensionCode(String abilityId, String extensionCode, String startTime, String endTime);
    /**
     * The only method here that declares a checked Exception, so its callers must catch or rethrow
     * it.
     */
    List<Map> findAbilityInvokeCountInfoBetweenDate(String startTime,String endTime) throws Exception;
    List<Map> findAbilityServiceCatalogRatioBetweenDate(String startTime,String endTime);
    List<Map> findTenantServiceCatalogInfoBetweenDate(String startTime,String endTime);
    List<Map> findAbilityTenantExeInfoBetweenDate(String filtStartTime,String filtEndTime,String filtAbility,String filtTenant,String filtExtension);
}
