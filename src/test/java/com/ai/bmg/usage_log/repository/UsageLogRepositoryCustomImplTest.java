/*
 * Integration tests for the seven usage-log queries. Each test starts from empty tables, inserts
 * rows through JdbcTemplate with the two log helpers, calls one repository method and checks the
 * returned maps by column name. byKey and names reduce result lists to maps and lists that can be
 * compared directly. The datasource URL is overridden for this class, so the tests need a MariaDB
 * server on localhost.
 */
package com.ai.bmg.usage_log.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs each job through the bean that BmgApplication creates, in a database of its own.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/bmg_test?createDatabaseIfNotExist=true")
class UsageLogRepositoryCustomImplTest {

	/**
	 * Jobs 2, 3, 5, 6 and 7 log on this day; the next day, 2025-06-11, serves as an end date or as
	 * a day outside the range.
	 */
	private static final String DAY = "2025-06-10";

	@Autowired
	private UsageLogRepositoryCustom repository;

	@Autowired
	private JdbcTemplate jdbc;

	@BeforeEach
	void clearTables() {
		// Runs before every test, so rows left by one test never show up in another's counts.
		jdbc.update("delete from bp_usage_log");
		jdbc.update("delete from bp_catalog_services");
		jdbc.update("delete from bp_service_catalog");
	}

	/**
	 * exception_message copies the instance id so job 3 can tell its rows apart, and the names
	 * copy the ability and tenant ids; doneDate is a string that the database converts.
	 */
	private void log(String instance, String ability, String tenant, String service, String extension, boolean success, String doneDate) {
		jdbc.update("insert into bp_usage_log (ability_instance_id, ability_id, ability_name, tenant_id, tenant_name, service_id,"
				+ " extension_code, exception_message, is_success, done_date) values (?,?,?,?,?,?,?,?,?,?)",
				instance, ability, ability, tenant, tenant, service, extension, instance, success, doneDate);
	}

	/**
	 * Uses service s1 and extension code E1 for tests that only vary instance, ability, tenant,
	 * outcome and time.
	 */
	private void log(String instance, String ability, String tenant, boolean success, String doneDate) {
		log(instance, ability, tenant, "s1", "E1", success, doneDate);
	}

	private static String daysAgo(int days) {
		// LocalDate prints as yyyy-MM-dd, so 0 gives today at 10:00:00 and 9 gives the same hour
		// nine days earlier.
		return LocalDate.now().minusDays(days) + " 10:00:00";
	}

	/**
	 * A repeated key keeps the last row's value, so this suits only results whose key column is
	 * unique.
	 */
	private static Map<Object, Object> byKey(List<Map> rows, String key, String value) {
		Map<Object, Object> result = new HashMap<>();
		for (Map row : rows) {
			result.put(row.get(key), row.get(value));
		}
		return result;
	}

	// Job 1

	@Test
	void usageCountCountsInstancesPerDayOfTheLastTenDays() {
		// i1 is logged twice today but counts once, so today gives i1 and i2, which is 2.
		log("i1", "a1", "t1", true, daysAgo(0));
		log("i1", "a1", "t1", true, daysAgo(0));
		log("i2", "a1", "t1", true, daysAgo(0));
		// Nine days ago lies inside the window and ten days ago does not, so only i3 counts of
		// these two.
		log("i3", "a1", "t1", true, daysAgo(9));
		log("i4", "a1", "t1", true, daysAgo(10));
		// Ability a2 is left out by the a1 filter.
		log("i5", "a2", "t1", true, daysAgo(0));

		Map<Object, Object> counts = byKey(repository.findUsageCountByAbilityIdAndRTenantIdGroupByDonedate("a1", "t1", null), "DONE_DATE", "COUNT");

		// Keys come back as yyyy-MM-dd strings and counts as Long.
		assertEquals(Map.of(LocalDate.now().toString(), 2L, LocalDate.now().minusDays(9).toString(), 1L), counts);
	}

	@Test
	void usageCountFailFlagAndIdFilters() {
		log("i1", "a1", "t1", true, daysAgo(1));
		log("i2", "a1", "t1", false, daysAgo(1));
		log("i3", "a2", "t2", false, daysAgo(1));

		// "Y" keeps only failed rows; i2 is the single failed row of a1 and t1.
		List<Map> failed = repository.findUsageCountByAbilityIdAndRTenantIdGroupByDonedate("a1", "t1", "Y");
		assertEquals(1, failed.size());
		assertEquals(1L, failed.get(0).get("COUNT"));
		// One id alone filters nothing: both abilities come back.
		assertEquals(2, repository.findUsageCountByAbilityIdAndRTenantIdGroupByDonedate("a1", null, null).size());
	}

	// Jobs 2 and 3

	private void failLogs() {
		// Only i1, i2 and i3 count for a1 on DAY with tenants t1 and t2: i4 succeeded, i5 belongs
		// to t3 and i6 falls on the next day.
		log("i1", "a1", "t1", "s1", "E1", false, DAY + " 10:00:00");
		log("i2", "a1", "t2", "s1", "E1", false, DAY + " 11:00:00");
		log("i3", "a1", "t1", "s1", "E2", false, DAY + " 12:00:00");
		log("i4", "a1", "t1", "s1", "E1", true, DAY + " 13:00:00");
		log("i5", "a1", "t3", "s1", "E1", false, DAY + " 14:00:00");
		log("i6", "a1", "t1", "s1", "E1", false, "2025-06-11 10:00:00");
	}

	@Test
	void failLogRankingGroupsFailedRowsOfTheGivenTenantsByExtensionCode() {
		failLogs();

		// Tenants arrive as one string of quoted ids, here with mixed single and double quotes,
		// and both t1 and t2 match.
		List<Map> rows = repository.findUsageFailLogByAbilityIdAndDoneDateGroupByExtensionCode("a1", DAY, "'t1', \"t2\"");

		// E1 gets i1 from t1 and i2 from t2, which is 2; E2 gets i3, which is 1.
		assertEquals(Map.of("E1", 2L, "E2", 1L), byKey(rows, "EXTENSION_CODE", "COUNT"));
	}

	@Test
	void failLogDetailListsFailedRowsOfOneExtensionCode() {
		failLogs();

		List<Map> rows = repository.findUsageFailLogByAbilityIdAndDoneDateAndExtensionCode("a1", DAY, "E1", "'t1','t2'");

		// Only the E1 failures i1 and i2 remain; they are sorted because row order is not checked.
		assertEquals(Arrays.asList("i1", "i2"), rows.stream().map(row -> row.get("EXCEPTION_MESSAGE")).sorted().collect(Collectors.toList()));
	}

	// Job 4

	@Test
	void invokeCountCountsAFailedInstanceAsFailedAndFillsEveryDayInOrder() throws Exception {
		log("i1", "a1", "t1", true, "2025-06-12 10:00:00");
		log("i2", "a1", "t1", true, "2025-06-12 10:00:00");
		// i2 has a success and a failure on the same day and counts once, as failed.
		log("i2", "a1", "t1", false, "2025-06-12 11:00:00");
		// A log at 23:00 on the end date still counts, so the whole end day is included.
		log("i3", "a1", "t1", true, "2025-06-14 23:00:00");

		List<Map> rows = repository.findAbilityInvokeCountInfoBetweenDate("2025-06-10", "2025-06-14");

		// There is one row per day, including days without logs, in ascending date order.
		assertEquals(Arrays.asList("2025-06-10", "2025-06-11", "2025-06-12", "2025-06-13", "2025-06-14"),
				rows.stream().map(row -> row.get("DATE")).collect(Collectors.toList()));
		Map day = rows.get(2);
		// Index 2 is 2025-06-12: two instances, one success (i1) and one failure (i2). These
		// counts come back as Integer, not Long.
		assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(day.get("ABI_EXE_COUNT"), day.get("ABI_EXE_SUCCESS_COUNT"), day.get("ABI_EXE_FAIL_COUNT")));
		assertEquals(0, rows.get(1).get("ABI_EXE_COUNT"));
		assertEquals(1, rows.get(4).get("ABI_EXE_COUNT"));
	}

	@Test
	void invokeCountWithoutRowsGivesZeroDaysInDateOrder() throws Exception {
		List<Map> rows = repository.findAbilityInvokeCountInfoBetweenDate("2025-12-13", "2025-12-17");

		// I_DATE holds the same day as MM-dd, and days are filled even when no rows exist at all.
		assertEquals(Arrays.asList("12-13", "12-14", "12-15", "12-16", "12-17"), rows.stream().map(row -> row.get("I_DATE")).collect(Collectors.toList()));
		assertEquals(0, rows.get(0).get("ABI_EXE_FAIL_COUNT"));
	}

	// Job 5

	@Test
	void serviceCatalogRatioCountsDistinctCalledServicesPerCatalog() {
		// The second value is null here; in job 6 it links a catalog to its parent.
		jdbc.update("insert into bp_service_catalog values (1, null, 'cat1'), (2, null, 'cat2')");
		jdbc.update("insert into bp_catalog_services values (1, 's1'), (1, 's2'), (2, 's1'), (2, 's4')");
		log("i1", "a1", "t1", "s1", "E1", true, DAY + " 10:00:00");
		log("i2", "a1", "t1", "s1", "E1", true, DAY + " 11:00:00");
		log("i3", "a1", "t1", "s2", "E1", true, DAY + " 12:00:00");
		// s3 belongs to no catalog, so it counts nowhere.
		log("i4", "a1", "t1", "s3", "E1", true, DAY + " 13:00:00");

		List<Map> rows = repository.findAbilityServiceCatalogRatioBetweenDate(DAY, "2025-06-11");

		// cat1 has s1 and s2 both called, which is 2, with s1 counted once despite two calls; cat2
		// has s1 called and s4 not, which is 1.
		assertEquals(Map.of("cat1", 2L, "cat2", 1L), byKey(rows, "NAME", "COUNT"));
	}

	// Job 6

	@Test
	void tenantCatalogInfoCountsAbilitiesUnderTheTopCatalog() {
		// grandchild hangs under child, which hangs under root, so a service in grandchild counts
		// toward root.
		jdbc.update("insert into bp_service_catalog values (1, null, 'root'), (2, 1, 'child'), (3, 2, 'grandchild'), (4, null, 'other')");
		jdbc.update("insert into bp_catalog_services values (3, 's1'), (1, 's2'), (4, 's3')");
		log("i1", "a1", "t1", "s1", "E1", true, DAY + " 10:00:00");
		log("i2", "a2", "t1", "s2", "E1", true, DAY + " 11:00:00");
		log("i3", "a3", "t1", "s3", "E1", true, "2025-06-11 12:00:00");

		List<Map> rows = repository.findTenantServiceCatalogInfoBetweenDate(DAY, "2025-06-11");

		// root collects a1 through grandchild and a2 directly, which is 2; other gets a3, logged
		// on the end date, which is 1.
		assertEquals(Arrays.asList(1, 2), rows.stream().map(row -> row.get("ABILITY_COUNT")).sorted().collect(Collectors.toList()));
		assertEquals(1, byKey(rows, "CATALOG_NAME", "ABILITY_COUNT").get("other"));
	}

	// Job 7

	@Test
	void exeInfoCountsCostsAndFiltersByLiteralName() {
		// i1 spans 0 to 500 ms and i2's two rows share one time, so the average cost is (500 + 0)
		// / 2 = 250.0.
		log("i1", "a_b", "t1", true, DAY + " 10:00:00.000");
		log("i1", "a_b", "t1", true, DAY + " 10:00:00.500");
		log("i1", "a_b", "t1", true, DAY + " 10:00:00.200");
		log("i2", "a_b", "t1", true, DAY + " 11:00:00");
		log("i2", "a_b", "t1", false, DAY + " 11:00:00");
		// "axb" would match "a_b" if _ acted as a wildcard; the single row returned shows the name
		// is matched literally.
		log("i3", "axb", "t1", true, DAY + " 12:00:00");

		List<Map> rows = repository.findAbilityTenantExeInfoBetweenDate("a_b", DAY, "2025-06-11", null, null);

		assertEquals(1, rows.size());
		Map row = rows.get(0);
		assertEquals("a_b", row.get("ABILITY_NAME"));
		// Two instances: i1 only succeeded and i2 has a failed row, so the success ratio is 1 / 2
		// * 100 = 50.0.
		assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(row.get("EXE_COUNT"), row.get("SUCCESS_COUNT"), row.get("FAIL_COUNT")));
		assertEquals(250.0, row.get("AVG_COST_TIME"));
		assertEquals(50.0, row.get("SUCCESS_RATIO"));

		Map other = repository.findAbilityTenantExeInfoBetweenDate("axb", DAY, "2025-06-11", null, null).get(0);
		// An ability without failures reports FAIL_COUNT 0, not null.
		assertEquals(0, other.get("FAIL_COUNT"));
	}

	@Test
	void exeInfoOrdersByEachColumnBothWays() {
		// x has one successful instance costing 300 ms; y has two instances, one failed, each
		// costing 0. So ascending runs x before y by count and y before x by cost and ratio.
		log("i1", "x", "t1", true, DAY + " 10:00:00");
		log("i1", "x", "t1", true, DAY + " 10:00:00.300");
		log("i2", "y", "t1", true, DAY + " 11:00:00");
		log("i3", "y", "t1", false, DAY + " 12:00:00");

		Map<String, List<String>> ascending = Map.of("EXE_COUNT", Arrays.asList("x", "y"), "AVG_COST_TIME", Arrays.asList("y", "x"),
				"SUCCESS_RATIO", Arrays.asList("y", "x"));
		ascending.forEach((column, order) -> {
			// The column name doubles as the assertion message, and the DESC call must give the
			// ASC order reversed.
			assertEquals(order, names(repository.findAbilityTenantExeInfoBetweenDate(null, DAY, "2025-06-11", column, "ASC")), column);
			assertEquals(Arrays.asList(order.get(1), order.get(0)),
					names(repository.findAbilityTenantExeInfoBetweenDate(null, DAY, "2025-06-11", column, "DESC")), column);
		});
	}

	private static List<Object> names(List<Map> rows) {
		return rows.stream().map(row -> row.get("ABILITY_NAME")).collect(Collectors.toList());
	}

	@Test
	void exeInfoWithoutRowsGivesNull() {
		// With no rows in range the method returns null, not an empty list.
		assertNull(repository.findAbilityTenantExeInfoBetweenDate(null, DAY, "2025-06-11", "EXE_COUNT", "ASC"));
	}
}
