/*
 * Reads six positional arguments, starts the application context and takes the repository bean
 * from it. It then calls each query once, in order, prints what each returns and closes the
 * context so the process can end.
 */
package com.ai.bmg.example;

import com.ai.bmg.BmgApplication;
import com.ai.bmg.usage_log.repository.UsageLogRepositoryCustom;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the back end and prints what each of the seven queries gives.
 * Arguments: abilityId tenantId doneDate extensionCode dateStart dateEnd (dates as yyyy-MM-dd).
 */
public class UsageLogExample {

	public static void main(String[] args) throws Exception {
		// Fewer than six arguments throw ArrayIndexOutOfBoundsException before the context starts.
		String abilityId = args[0], tenantId = args[1], doneDate = args[2], extensionCode = args[3], dateStart = args[4], dateEnd = args[5];
		// args are not handed on here, so the positional values never reach Spring as properties.
		ConfigurableApplicationContext context = SpringApplication.run(BmgApplication.class);
		UsageLogRepositoryCustom repository = context.getBean(UsageLogRepositoryCustom.class);
		// A null third argument leaves out the fail-only filter; the tests pass "Y" to count only
		// failed rows.
		System.out.println("1 usage count: " + repository.findUsageCountByAbilityIdAndRTenantIdGroupByDonedate(abilityId, tenantId, null));
		System.out.println("2 fail ranking: " + repository.findUsageFailLogByAbilityIdAndDoneDateGroupByExtensionCode(abilityId, doneDate, tenantId));
		System.out.println("3 fail detail: " + repository.findUsageFailLogByAbilityIdAndDoneDateAndExtensionCode(abilityId, doneDate, extensionCode, tenantId));
		System.out.println("4 invoke count: " + repository.findAbilityInvokeCountInfoBetweenDate(dateStart, dateEnd));
		System.out.println("5 catalog ratio: " + repository.findAbilityServiceCatalogRatioBetweenDate(dateStart, dateEnd));
		System.out.println("6 tenant catalogs: " + repository.findTenantServiceCatalogInfoBetweenDate(dateStart, dateEnd));
		// No name filter, ordered by execution count from highest to lowest.
		System.out.println("7 ability and tenant: " + repository.findAbilityTenantExeInfoBetweenDate(null, dateStart, dateEnd, "EXE_COUNT", "DESC"));
		// SpringApplication.exit closes the context and yields an exit code, which System.exit
		// hands to the JVM.
		System.exit(SpringApplication.exit(context));
	}
}
