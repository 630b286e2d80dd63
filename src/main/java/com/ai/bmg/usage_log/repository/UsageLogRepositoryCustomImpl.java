/*
 * Runs native SQL reports over the bp_usage_log table through the injected EntityManager and turns
 * each result row into a HashMap keyed by upper-case labels. The simpler reports let the database
 * group and count. The invocation-by-day and ability-by-tenant reports instead fetch raw rows and
 * aggregate them in memory, treating each ability_instance_id as one execution that fails if any
 * of its rows failed. Tenant filters arrive as one comma-separated string, which splitIdList
 * splits and buildPlaceholders binds to numbered parameters. The catalog report folds each service
 * catalog onto its root through the recursive getRootCatalogMap, and the tenant execution report
 * is ordered by bubbleSort with the inner comparator.
 */
package com.ai.bmg.usage_log.repository;

import com.ai.bmg.usage_log.model.UsageLog;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean implementing UsageLogRepositoryCustom; apart from the injected EntityManager it
 * keeps no fields, so calls share no state of their own.
 */
@Service
public class UsageLogRepositoryCustomImpl implements UsageLogRepositoryCustom{


	/**
	 * Injected by JPA with an EntityManager for the current persistence context; every query below
	 * is created on it as native SQL.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * 获取指定能力id下,租户id在时间范围内每天的调用数
	 * 
	 * @param abilityId
	 * @param tenantId
	 * @param isFail
	 * @return
	 */
	@Override
	public List<Map> findUsageCountByAbilityIdAndRTenantIdGroupByDonedate(String abilityId, String tenantId, String isFail) {
		// The inner query collapses all rows of one ability instance on one day into a single row,
		// so the outer count(*) gives distinct instances per day, ability and tenant rather than
		// raw log rows; three log rows of one instance on one day count as 1.
		StringBuilder stringBuilder = new StringBuilder("select count(*),m.done_date, m.ability_id,m.tenant_id from (");
		stringBuilder.append(" select date_format(su.done_date, '%Y-%m-%d') as done_date, su.ability_instance_id, su.ability_id, su.tenant_id");
		stringBuilder.append(" from bp_usage_log su ");
		// Keeps rows whose day is after the day ten days before today, so with today included this
		// spans ten calendar days.
		stringBuilder.append(" where DATE_SUB(CURDATE(), INTERVAL 10 DAY) < date(done_date) ");
		// Only the exact value "Y" restricts to failed rows; then an instance counts on a day if
		// at least one of its rows that day failed. Any other value, null included, counts every
		// instance.
		if ("Y".equals(isFail)){
			stringBuilder.append(" and su.is_success = false");
		}
		// Both ids must be non-empty to filter; if either is missing, neither condition is added
		// and all abilities and tenants are returned.
		boolean filterByIds = StringUtils.isNotEmpty(abilityId)&& StringUtils.isNotEmpty(tenantId);
		if (filterByIds){
			stringBuilder.append(" and su.ability_id = ?1");
			stringBuilder.append(" and su.tenant_id = ?2");
		}
		stringBuilder.append(" group by su.ability_instance_id, date_format(su.done_date, '%Y-%m-%d'), su.ability_id, su.tenant_id");
		stringBuilder.append(" order by su.done_date");
		stringBuilder.append(" )m");
		stringBuilder.append(" group by m.done_date, m.tenant_id, m.ability_id");
		Query query = entityManager.createNativeQuery(stringBuilder.toString());
		// Parameters are bound under the same condition that added ?1 and ?2, so placeholders and
		// bindings always match.
		if (filterByIds){
			query.setParameter(1, abilityId);
			query.setParameter(2, tenantId);
		}
		// Each multi-column native row arrives as an Object[] in select order: count, day,
		// ability, tenant.
		List list = query.getResultList();
		List<Map> retList  = new ArrayList<>();
		if (null!= list && list.size()>0) {
			for (Object obj : list) {
				if (obj instanceof Object[]) {
					Object[] arr = (Object[]) obj;
					Map map = new HashMap<>();
					if (arr[0] != null){
						// The cast assumes the driver reports count(*) as BigInteger; any other
						// numeric type would throw ClassCastException here.
						map.put("COUNT",((BigInteger)arr[0]).longValue());	
					}
					if (arr[1] != null){
						map.put("DONE_DATE",arr[1].toString());	
					}
					if (arr[2] != null){
						map.put("ABILITY_ID",arr[2].toString());	
					}
					if (arr[3] != null){
						map.put("TENANT_ID",arr[3].toString());	
					}
					retList.add(map);
				}
			}		
		}
		return retList;
	}

	/**
	 * 基于日期统计异常排行
	 * 
	 * @param abilityId
	 * @param doneDate
	 * @return
	 */
	@Override
	public List<Map> findUsageFailLogByAbilityIdAndDoneDateGroupByExtensionCode(String abilityId, String doneDate, String tenantIds) {
		// Counts failed log rows for one ability on one day, grouped by extension_code, with the
		// name columns returned alongside each group.
		StringBuilder stringBuilder = new StringBuilder("select count(*) as count, m.ability_name, m.activity_name, m.service_name, m.extension_code, m.extension_name from (");
		stringBuilder.append(" select ability_id, ability_name, activity_name,extension_code,extension_name, service_name, method_name from bp_usage_log");
		// doneDate is compared to the yyyy-MM-dd rendering of done_date, so it must be passed in
		// exactly that form to match.
		stringBuilder.append("  where date_format(done_date,'%Y-%m-%d')=?1 and is_success = false");
		List<String> tenantIdList = splitIdList(tenantIds);
		// Tenant placeholders start at ?3 because ?1 and ?2 are taken; for tenantIds 't1','t2'
		// this appends ?3,?4. Numbered parameters bind by number, so ?2 appearing after them in
		// the text does no harm.
		stringBuilder.append(" and tenant_id in(").append(buildPlaceholders(3, tenantIdList.size())).append(")");
		stringBuilder.append(" and ability_id =?2)m");
		stringBuilder.append(" group by m.extension_code ");
		Query query = entityManager.createNativeQuery(stringBuilder.toString());
		query.setParameter(1, doneDate);
		query.setParameter(2, abilityId);
		// Binds the i-th tenant id to ?(3+i), the same numbering buildPlaceholders used above.
		for (int i = 0; i < tenantIdList.size(); i++) {
			query.setParameter(3 + i, tenantIdList.get(i));
		}
		List list = query.getResultList();
		List<Map> retList  = new ArrayList<>();
		
		if (null!=list && list.size()>0){
			for (Object obj:list){
				if (obj instanceof Object[]) {
					Object[] arr = (Object[]) obj;
					Map map = new HashMap<>();
					if (arr[0] != null){
						map.put("COUNT",((BigInteger)arr[0]).longValue());	
					}
					if (arr[1] != null){
						map.put("ABILITY_NAME",arr[1].toString());	
					}
					if (arr[2] != null){
						map.put("ACTIVITY_NAME",arr[2].toString());	
					}
					if (arr[3] != null){
						map.put("SERVICE_NAME",arr[3].toString());	
					}
					if (arr[4] != null){
						map.put("EXTENSION_CODE",arr[4].toString());	
					}
					if (arr[5] != null){
						map.put("EXTENSION_NAME",arr[5].toString());	
					}
					retList.add(map);
				}				
			}			
		}
		return retList;
	}
	

	/**
	 * 获取异常码详细信息
	 * 
	 * @param abilityId
	 * @param doneDate
	 * @param extensionCode
	 * @return
	 */
	@Override
	public List<Map> findUsageFailLogByAbilityIdAndDoneDateAndExtensionCode(String abilityId, String doneDate, String extensionCode, String tenantIds) {
		// Tenant placeholders start at ?4 here, after date, ability and extension code.
		String sql =  "select extension_name,extension_code,method_name,method_type,exception_code,exception_message from bp_usage_log where date_format(done_date,'%Y-%m-%d')=?1 and is_success = false and ability_id =?2"
		+ " and tenant_id in (" + buildPlaceholders(4, splitIdList(tenantIds).size()) + ") and extension_code=?3";
		// Splitting the same string again yields the same list as the call inside the SQL, so the
		// number of bound values equals the number of placeholders.
		List<String> tenantIdList = splitIdList(tenantIds);
		Query query = entityManager.createNativeQuery(sql);
		query.setParameter(1, doneDate);
		query.setParameter(2, abilityId);
		query.setParameter(3, extensionCode);
		for (int i = 0; i < tenantIdList.size(); i++) {
			query.setParameter(4 + i, tenantIdList.get(i));
		}
		List list = query.getResultList();
		List<Map> retList  = new ArrayList<>();
		
		if (null != list && list.size()>0){
			for(Object obj:list){
				if (obj instanceof Object[]){
					Object[] arr = (Object[]) obj;
					Map map = new HashMap<>();
					if (arr[0] != null){
						map.put("EXTENSION_NAME",arr[0].toString());
					}
					if (arr[1] != null){
						map.put("EXTENSION_CODE",arr[1].toString());
					}
					if (arr[2] != null){
						map.put("METHOD_NAME",arr[2].toString());
					}
					if (arr[3] != null){
						map.put("METHOD_TYPE",arr[3].toString());
					}
					if (arr[4] != null){
						map.put("EXCEPTION_CODE",arr[4].toString());
					}
					if (arr[5] != null){
						map.put("EXCEPTION_MESSAGE",arr[5].toString());
					}
					retList.add(map);
				}				
			}
			
		}
		return retList;
	}
	
	/**
	 * 统计能力中心在指定时间段内的服务调用运行次数(成功与失败次数)
	 * 
	 * @param dateStart:开始时间(yyyy-MM-dd)
	 * @param dateEnd:结束时间(yyyy-MM-dd)
	 * @return
	 */
	@Override
	public List<Map> findAbilityInvokeCountInfoBetweenDate(String dateStart,String dateEnd) throws Exception{
		// Fetches raw rows rather than counts because one execution is an ability_instance_id that
		// may span several rows, and its success has to be decided across all of them before
		// counting.
		String sql = "select t.ability_id,t.is_success,t.ability_instance_id, t.done_date " + 
				"from bp_usage_log t where t.done_date between ?1 and ?2";
		final String dateFormat = "yyyy-MM-dd";
		// A TreeSet of yyyy-MM-dd strings sorts lexicographically, which for this fixed-width
		// format is chronological order.
		Set<String> dateSet = new TreeSet<>();
		dateSet.add(dateStart);
		//优化时间范围查询，将开始、结束时间间的时间逐天列出
		Date startDateTime = getDateFromString(dateStart, dateFormat);
		Date endDateTime = getDateFromString(dateEnd, dateFormat);
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDateTime);
		// Adds one day at a time until the cursor reaches the end date, so every day from start to
		// end inclusive is listed; if the end is not after the start, only the start day is
		// present.
		while(startCal.getTime().before(endDateTime)){
			startCal.add(Calendar.DATE, 1);
			String newTime = getFormatDate(startCal.getTime(), dateFormat);
			dateSet.add(newTime);
		}
		// Separator joining day and instance id into one key; it is split again below in its
		// regex-escaped form.
		final String keySplit = "^$^";
		Query query = entityManager.createNativeQuery(sql);
		query.setParameter(1, dateStart);
		// The end day counts whole: the bound is its last instant, not its midnight.
		query.setParameter(2, dateEnd + " 23:59:59.999999");
		List list = query.getResultList();
		List<Map> retList = new ArrayList<>();		
		// Without rows, every date gets zero counts, in date order since the set is sorted.
		if (CollectionUtils.isEmpty(list)){
			for(String _key:dateSet){
				String [] dateArr = _key.split("\\-");
				Map temp = new HashMap<>();
				temp.put("DATE", _key);
				temp.put("I_DATE", dateArr[1] + "-" + dateArr[2]);
				temp.put("ABI_EXE_COUNT", 0);
				temp.put("ABI_EXE_SUCCESS_COUNT", 0);
				temp.put("ABI_EXE_FAIL_COUNT", 0);
				retList.add(temp);
			}
		}else{
			// successMap holds each instance's status over the whole range; countSet holds one
			// day^$^instance key per day an instance is seen, so repeated rows of one instance on
			// one day count once.
			Map<String, Boolean> successMap = new HashMap<>();
			Set<String> countSet = new HashSet<>();

			//遍历数据并预处理
			for (Object obj:list){
				if (obj instanceof Object[]){				
					Object[] arr = (Object []) obj;
					UsageLog usageLog = new UsageLog();
					usageLog.setAbilityId((String) arr[0]);
					usageLog.setIsSuccess((Boolean) arr[1]);			
					usageLog.setAbilityInstanceId((String) arr[2]);
					usageLog.setDoneDate((Timestamp)arr[3]);
					// Once an instance is marked failed, its later rows are skipped entirely, so
					// they neither change the status nor add day keys; rows true then false leave
					// it false, and a later true row is ignored.
					if(successMap.containsKey(usageLog.getAbilityInstanceId())){
						//如果该能力实例id在之前的数据有出现异常,则以异常为准
						if(!successMap.get(usageLog.getAbilityInstanceId()) ){
							continue;
						}
					}
					//1. 把时间遍历出来
					String doneDateStr = getFormatDate(usageLog.getDoneDate(), dateFormat);
					
					//doneDateStr和能力实例Id二者拼接出key
					String key = doneDateStr + keySplit +usageLog.getAbilityInstanceId();
					countSet.add(key);
					//3. 处理某一时间节点该实例出现异常,直接覆盖,整合信息
					successMap.put(usageLog.getAbilityInstanceId(), usageLog.getIsSuccess()); 
			
				}
			}
			
			//精确统计每天的次数
			Map<String,Map> resultMap = new HashMap<>();
			// Each key adds one execution to its day, and success or failure uses the instance's
			// status over the whole range, not just that day; an instance with any failed row adds
			// 1 to ABI_EXE_COUNT and 1 to ABI_EXE_FAIL_COUNT on every day it has a key.
			for(String key:countSet){
				// The separator is split as a regex, so ^ and $ must be escaped.
				String [] keyArr = key.split("\\^\\$\\^");
				String doneDateStr = keyArr[0];
				String ab_ins_id = keyArr[1];
				if(resultMap.containsKey(doneDateStr)){				
					Map inMap = resultMap.get(doneDateStr);
					// Counts are stored boxed as Integer, so the casts to int unbox them.
					int totalCount = (int)inMap.get("ABI_EXE_COUNT");
					int  successCount = (int)inMap.get("ABI_EXE_SUCCESS_COUNT");
					int  failCount = (int)inMap.get("ABI_EXE_FAIL_COUNT");
					inMap.put("ABI_EXE_COUNT", totalCount + 1);
					if(successMap.get(ab_ins_id).booleanValue()){
						//说明该实例在该天没有出现异常，算成功次数
						inMap.put("ABI_EXE_SUCCESS_COUNT", successCount + 1);
					}else{
						//该实例当天产生异常,算失败次数
						inMap.put("ABI_EXE_FAIL_COUNT", failCount + 1);
					}
				}else{
					Map inMap = new HashMap<>();
					resultMap.put(doneDateStr, inMap);
					inMap.put("DATE", doneDateStr);
					inMap.put("ABI_EXE_COUNT",1);
					if(successMap.get(ab_ins_id).booleanValue()){
						//该能力实例当天没有出现异常,算成功次数
						inMap.put("ABI_EXE_SUCCESS_COUNT",1);
						inMap.put("ABI_EXE_FAIL_COUNT",0);
					}else{
						//该能力实例出现异常算失败数
						inMap.put("ABI_EXE_SUCCESS_COUNT",0);
						inMap.put("ABI_EXE_FAIL_COUNT",1);
					}
				}
			}
			
			//循环每天日期用户补齐没有数据的日子
			Set<String> hasDateSet = new HashSet<>();
			// I_DATE keeps only month and day, turning yyyy-MM-dd into MM-dd.
			for(String key:resultMap.keySet()){
				Map temp = resultMap.get(key);
				String date = (String)temp.get("DATE");
				String [] dateArr = date.split("\\-");
				temp.put("I_DATE", dateArr[1] + "-" + dateArr[2]);
				retList.add(resultMap.get(key));
				hasDateSet.add(date);
			}
			
			// hasDateSet.add returns true only for a day not yet present, so exactly the days
			// without any execution get a zero-count entry.
			for(String _key:dateSet){
				if(hasDateSet.add(_key)){
					String [] dateArr = _key.split("\\-");
					Map temp = new HashMap<>();
					temp.put("DATE", _key);
					temp.put("I_DATE", dateArr[1] + "-" + dateArr[2]);
					temp.put("ABI_EXE_COUNT", 0);
					temp.put("ABI_EXE_SUCCESS_COUNT", 0);
					temp.put("ABI_EXE_FAIL_COUNT", 0);
					retList.add(temp);
				}
				
			}
			
			//按日期进行排序
			for (int i = 0;i<retList.size()-1;i++){
				for (int j=0;j<retList.size()-i-1;j++){
					Map temp_J0 = retList.get(j);
					Map temp_J1 = retList.get(j+1);
					String dateJ0 = (String)temp_J0.get("DATE");
					String dateJ1 = (String)temp_J1.get("DATE");
					Date date0 = getDateFromString(dateJ0, dateFormat);
					Date date1 = getDateFromString(dateJ1, dateFormat);
					Long date0Long = date0.getTime();
					Long date1Long = date1.getTime();
					if(date0Long>date1Long){
						Map temp = retList.get(j);
						retList.set(j, retList.get(j+1));
						retList.set(j+1, temp);
					}
				}
			}	
		}
		
		return retList;
	}
	
	
	
		/**
		 * 统计指定查询时间内(yyyy-MM-dd HH:mm:ss)的各服务目录比例（指定服务目录调用某能力的服务占所有能力服务的比例）
		 * 
		 * @param dateStart:开始时间
		 * @param dateEnd:结束时间
		 * @return
		 */
		@Override
		public List<Map> findAbilityServiceCatalogRatioBetweenDate(String dateStart,String dateEnd){
			// The inner query reduces the range to distinct service_id values, so each catalog's
			// count is the number of distinct services called, not the number of calls. Both
			// bounds are bound as given, with no end-of-day suffix added.
			String sql = "select c.`name`, count(*) as service_num from (select t.service_id from bp_usage_log t "
					+ "where t.done_date between ?1 " 
					+ "and ?2 "
					+ "group by t.service_id) a "
					+ "join  bp_catalog_services b on a.service_id = b.domain_service_id "
					+ "join bp_service_catalog c on b.service_catalog_id = c.service_catalog_id "
					+ "group by c.`name`";
			
			Query query = entityManager.createNativeQuery(sql);
			query.setParameter(1, dateStart);
			query.setParameter(2, dateEnd);
			List list = query.getResultList();
			
			List<Map> listMap = new ArrayList<>();
			Map map = null;
			if (null != list && list.size()>0){
				for (Object obj:list){
					if (obj instanceof Object[]){
						Object[] arr = (Object[]) obj;
						map = new HashMap<>();
						// NAME keeps whatever object the driver returns for the name column.
						map.put("NAME", arr[0]);
						map.put("COUNT", ((BigInteger) arr[1]).longValue());
						listMap.add(map);
					}
				}
			}
			return listMap;
		}
		
		/**
		 * Maps catalog ids to their root catalog's id. Called with two nulls, it visits each
		 * entry: a root maps to itself, and any other starts an upward walk. During a walk
		 * oriCatalogId stays the starting id while oriPCatalogId climbs, scanning the whole list
		 * for that parent until one without a parent is found. For root A, B under A and C under
		 * B, C recurses with B, then A, and records C to A. Parent links must not form a cycle,
		 * and a catalog whose parent is absent gets no entry.
		 */
		private Map<Long,Long> getRootCatalogMap(Long oriCatalogId,Long oriPCatalogId,List<Map> list){
			Map<Long,Long> rootMap = new HashMap<>();
			for (Map map : list) {
				Long catalogId = (Long)map.get("CATALOG_ID");
				Long pCatalogId = (Long)map.get("P_CATALOG_ID");
				if(null != oriPCatalogId){
					//如果此处原先传入的catalogId就是该值,则映射返回,此处等级较高的根节点
					if(catalogId.equals(oriPCatalogId)){	
						if(null == pCatalogId){
							//说明这就是最上一层级,且此处与同一个父节点ID的孩子节点一致,返回同一个根节点信息
							rootMap.put(oriCatalogId, catalogId);
							return rootMap;
						}
						Map<Long,Long> tempMap = getRootCatalogMap(oriCatalogId, pCatalogId, list);
						rootMap.putAll(tempMap);
					}
					
				}else{
					if(null == pCatalogId){
						//说明这就是最上一层级,且此处与同一个父节点ID的孩子节点一致,返回同一个根节点信息
						rootMap.put(catalogId, catalogId);
					}else{
						Map<Long,Long> tempMap = getRootCatalogMap(catalogId, pCatalogId, list);
						rootMap.putAll(tempMap);
					}
				}						
			}	
			return rootMap;
		}
		
		

	/**
	 * 统计某个时间段内(yyyy-MM-dd)各租户在各服务目录下的能力数目
	 * 
	 * @return
	 */
	@Override
	public List<Map> findTenantServiceCatalogInfoBetweenDate(String dateStart, String dateEnd) {
		// The inner query keeps each distinct tenant, catalog and ability combination in the
		// range, so an ability called many times counts once per catalog it belongs to.
		String sql = "select x.tenant_name,y.service_catalog_id,y.`name` as catalog_name,x.ability_id from "
				+ "(SELECT t.tenant_name,a.service_catalog_id,t.ability_id FROM bp_usage_log t "
				+ "join bp_catalog_services a on t.service_id = a.domain_service_id where t.done_date BETWEEN ?1 "
				+ "AND ?2 group by t.tenant_name,a.service_catalog_id,t.ability_id ) x "
				+ "join bp_service_catalog y on x.service_catalog_id = y.service_catalog_id";
		Query query = entityManager.createNativeQuery(sql);
		query.setParameter(1, dateStart);
		// Appending the last microsecond makes a date-only dateEnd include that whole day.
		query.setParameter(2, dateEnd + " 23:59:59.999999");
		List list = query.getResultList();
		List<Map> listMap = new ArrayList<>();
		if (null != list && list.size()>0){
			// The full catalog table is loaded only when there are usage rows, to resolve every
			// catalog to its root.
			String catalogSql = "select t.service_catalog_id,t.parent_ref_service_catalog_id,t.`name` from bp_service_catalog t";

			List catalogList = entityManager.createNativeQuery(catalogSql).getResultList();
			//存放树型的catalogMap,key=任意目录id,value=catalogId对应的根目录id
			Map<Long,Long> rootMap = new HashMap<>();
			if(null != catalogList && catalogList.size()>0){
				List<Map> catalogMapList = new ArrayList<>();
				for(Object obj:catalogList){
					if (obj instanceof Object[]){
						Object[] arr = (Object[])obj;
						Map catalogMap = new HashMap<>();
						// Catalog and parent ids arrive as BigInteger; a null parent marks a root
						// catalog.
						Long catalogId = ((BigInteger)arr[0]).longValue();
						Object pCatalogIdObj = arr[1];
						Long pCatalogId = null;
						if(null != pCatalogIdObj){
							pCatalogId = ((BigInteger)arr[1]).longValue();
						}
						String catalogName = (String)arr[2];
						catalogMap.put("CATALOG_ID", catalogId);
						catalogMap.put("P_CATALOG_ID", pCatalogId);
						catalogMap.put("CATALOG_NAME", catalogName);
						catalogMapList.add(catalogMap);
					}
				}
				//获取树的根节点的映射Map
				rootMap = getRootCatalogMap(null,null,catalogMapList);
			}

			
			Map<String,Map> tempOutMap = new HashMap<>();
			Set<String> tempOutKeySet = new HashSet<>();
			for (Object obj : list){
				if (obj instanceof Object[]){
					Object[] arr = (Object[])obj;
					String tenantName = (String)arr[0];
					Long catalogId = ((BigInteger)arr[1]).longValue();
					String catalogName = (String)arr[2];	
					
					// Catalogs missing from rootMap keep their own id, so their abilities are
					// counted under themselves.
					if(null != rootMap){
						Long tempCatalogId = rootMap.get(catalogId);
						if(null != tempCatalogId){
							//tempCatalogId有值赋值给catalogId,这里catalogId改成对应根节点的值
							catalogId = tempCatalogId;
						}
					}							
					// Grouping by tenant and root id counts abilities per top-level catalog, so an
					// ability listed under two children of one root counts twice. CATALOG_NAME
					// comes from the row that created the entry, which is the child's name when
					// that row's catalog is not a root.
					String key = tenantName + "^$^" + catalogId;
					tempOutKeySet.add(key);
					if(tempOutMap.containsKey(key)){
						Map _tempMap = tempOutMap.get(key);
						Integer newCount = ((int)_tempMap.get("ABILITY_COUNT")+1);
						_tempMap.put("ABILITY_COUNT", newCount);
					}else{
						Map _tempMap = new HashMap<>();
						_tempMap.put("TENANT_NAME", tenantName);
						_tempMap.put("CATALOG_NAME", catalogName);
						_tempMap.put("ABILITY_COUNT", 1);
						tempOutMap.put(key, _tempMap);
					}				
				}	
			}
			// Output order follows the HashSet and is not sorted.
			for(String key:tempOutKeySet){
				listMap.add(tempOutMap.get(key));
			}
		}
		return listMap;
	}

	/**
	 * 能力执行和租户执行信息(包括总执行次数、成功次数、异常次数和总耗时)
	 * 
	 * @return
	 */
	@Override
	public List<Map> findAbilityTenantExeInfoBetweenDate(String abilityName,String dateStart, String dateEnd,String orderByCol,String ascOrDesc) {
		// Reads raw rows so that per-instance durations and success can be derived in memory
		// before grouping by ability and tenant.
		String sql = "select t.ability_name,t.tenant_name,t.done_date,t.is_success,t.ability_instance_id from bp_usage_log t "
				+ " where t.done_date between ?1" + " and ?2";
		// abilityName is a search term matched as a substring against both ability and tenant
		// names.
		String likePattern = null;
		if (StringUtils.isNotEmpty(abilityName)){
			// LIKE treats _ and % as wildcards, so each is prefixed with / and ESCAPE '/' makes it
			// literal; a_b becomes the pattern %a/_b%.
			if (abilityName.contains("_") || abilityName.contains("%")){
				StringBuilder abilityNameBuilder = new StringBuilder();
				char [] chars = abilityName.toCharArray();
				for (char _char:chars){
					if (_char=='_' || _char=='%'){
						abilityNameBuilder.append("/");
					}
					abilityNameBuilder.append(_char);
				}
				
				sql = sql + " and (t.ability_name like ?3 ESCAPE '/' or t.tenant_name like ?3 ESCAPE '/')";
				likePattern = "%" + abilityNameBuilder + "%";
			}else{
				// The same numbered parameter ?3 appears twice in the SQL and is bound once below.
				sql = sql + " and (t.ability_name like ?3 or t.tenant_name like ?3)";
				likePattern = "%" + abilityName + "%";
			}	

		}
		Query query = entityManager.createNativeQuery(sql);
		query.setParameter(1, dateStart);
		// dateEnd is bound as given, with no end-of-day suffix.
		query.setParameter(2, dateEnd);
		if (likePattern != null){
			query.setParameter(3, likePattern);
		}
		List list = query.getResultList();
		//用于分割ability_name和tenant_name
		String keySplit = "^$^";
		//按照ability_name,tenant_name和ability_instance_id来进行最大最小时间分组的key
		String timeMinKey = "MIN";
		String timeMaxKey = "MAX";
		if (null != list && list.size()>0){

			// successMap follows the same rule as the daily report: an instance is failed if any
			// of its rows failed, keyed by instance id alone.
			Map<String, Boolean> successMap = new HashMap<>();
			//能力执行最大和最小时间
			Map<String,Map<String,Long>> abilityExeMinAndMaxTimeMap = new HashMap<>();
			// Holds, per ability, tenant and instance, the span between the earliest and latest
			// done_date in milliseconds.
			Map<String, Long> abilityExeCostTimeMap = new HashMap<>();
			List<UsageLog> usageLogs = new ArrayList<>();
			//遍历结果集,处理得到如下:
			//1.各租户每次对每个能力实例的总耗时
			for (Object obj : list){
				if (obj instanceof Object[]){
					Object[] arr = (Object[]) obj;
					UsageLog usageLog = new UsageLog();
					usageLog.setAbilityName((String) arr[0]);
					usageLog.setTenantName((String) arr[1]);
					usageLog.setDoneDate((Timestamp)arr[2]);
					usageLog.setIsSuccess((Boolean) arr[3]);
					usageLog.setAbilityInstanceId((String) arr[4]);
					usageLogs.add(usageLog);
					//获取该租户对某个能力的唯一实例信息
					String key = usageLog.getAbilityName() + keySplit + usageLog.getTenantName() + keySplit + usageLog.getAbilityInstanceId();			
					//获取usagelog的donetime
					Long newTime = usageLog.getDoneDate().getTime();
					// Moves the instance's min or max to this row's time and stores their
					// difference; rows at 100, 250 and 180 ms give spans 0, 150 and 150. A
					// single-row instance keeps cost 0.
					if(abilityExeMinAndMaxTimeMap.containsKey(key)){
						Map<String,Long> timeMap = abilityExeMinAndMaxTimeMap.get(key);
						Long minTime = timeMap.get(timeMinKey);
						Long maxTime = timeMap.get(timeMaxKey);
						if(minTime >= newTime){
							minTime = newTime;
							timeMap.put(timeMinKey, newTime);
						}else if(maxTime < newTime){
							maxTime = newTime;
							timeMap.put(timeMaxKey, newTime);
						}
						abilityExeCostTimeMap.put(key, maxTime - minTime);
					}else{
						Map<String,Long> timeMap = new HashMap<>();
						timeMap.put(timeMinKey, newTime);
						timeMap.put(timeMaxKey, newTime);
						abilityExeMinAndMaxTimeMap.put(key, timeMap);
						abilityExeCostTimeMap.put(key, 0l);
					}
					//2. 获取当前能力实例执行是否异常
					if(successMap.containsKey(usageLog.getAbilityInstanceId())){
						//已经存在了
						if(!successMap.get(usageLog.getAbilityInstanceId())){
							//该uuid已经被标注为失败了,跳过
							continue;
						}
					}
					// Runs after the time bookkeeping, so a failed instance's later rows still
					// widen its span; the check above stops an instance that has failed from being
					// reset to success.
					successMap.put(usageLog.getAbilityInstanceId(), usageLog.getIsSuccess()); 
				}	
			}

			// Regroups instance spans by ability and tenant, so each pair gets the list of its
			// instances' costs.
			Set<String> exeCostTimeKeySet = abilityExeCostTimeMap.keySet();
			//2. 各租户对每个能力的平均耗时
			Map<String,List<Long>> allCostTimeMap = new HashMap<>();
			Set<String> abilityTenantKeySet = new HashSet<>();
			for (String timeKey : exeCostTimeKeySet){
				Long costTime = abilityExeCostTimeMap.get(timeKey);
				//获取每条usage_log数据的key(能力名称和租户名称)
				String [] timeKeyArr = timeKey.split("\\^\\$\\^");
				String _abilityName = timeKeyArr[0];
				String _tenantName = timeKeyArr[1];
				String key = _abilityName + keySplit + _tenantName;
				abilityTenantKeySet.add(key);
				if(allCostTimeMap.containsKey(key)){
					allCostTimeMap.get(key).add(costTime);
				}else{
					List<Long> allCostTimeList = new ArrayList<>();
					allCostTimeList.add(costTime);
					allCostTimeMap.put(key, allCostTimeList);
				}
			}
			
			//各个能力平均耗时信息
			Map<String,Double> avgCostTimeMap = new HashMap<>();
			for (String _key : abilityTenantKeySet){
				List<Long> allCostTimeList = allCostTimeMap.get(_key);
				// size is at least 1 because every key received one cost. The mean is rounded to
				// two decimals, half up: spans 150 and 0 give 75.00, and spans 1 and 0 give 0.50.
				int size =allCostTimeList.size();
				Long allCostTime = 0l;
				for(Long _costTime:allCostTimeList){
					allCostTime+=_costTime;
				}
				//获取精度为2的小数
				BigDecimal decimal = BigDecimal.valueOf(allCostTime.longValue()).divide(BigDecimal.valueOf(size), 2, RoundingMode.HALF_UP);
				avgCostTimeMap.put(_key, decimal.doubleValue());			
			}

			
			// Counts each distinct instance once per ability and tenant, using the range-wide
			// status in successMap to decide success or failure.
			int size = usageLogs.size();
			Map<String,Integer> abilityExeCountMap = new HashMap<>();
			Map<String,Set<String>> abilityExeDifferMap = new HashMap<>();
			Map<String,Integer> abilityExeSuccessCountMap = new HashMap<>();
			Map<String,Integer> abilityExeFailCountMap = new HashMap<>();
			UsageLog usageLog = null;
			for (int i=0;i<size;i++){
				usageLog = usageLogs.get(i);
				String ability_name = usageLog.getAbilityName();
				String tenant_name = usageLog.getTenantName();
				String abilityInstanceId = usageLog.getAbilityInstanceId();
				String key = ability_name + keySplit + tenant_name;

				if(abilityExeCountMap.containsKey(key)){
					Set<String> abilityInstanceIdSet = abilityExeDifferMap.get(key);
					// Set.add returns false for an instance already counted, so repeated rows of
					// one execution add nothing.
					if( null == abilityInstanceIdSet || abilityInstanceIdSet.add(abilityInstanceId)){
						abilityExeCountMap.put(key, abilityExeCountMap.get(key) + 1);
						if(successMap.get(abilityInstanceId).booleanValue()){
							//成功数+1
							if(abilityExeSuccessCountMap.containsKey(key)){
								abilityExeSuccessCountMap.put(key, abilityExeSuccessCountMap.get(key) + 1);
							}else{
								abilityExeSuccessCountMap.put(key, 1);
							}							
						}else{
							//失败数+1
							if(abilityExeFailCountMap.containsKey(key)){
								abilityExeFailCountMap.put(key, abilityExeFailCountMap.get(key) + 1);
							}else{
								abilityExeFailCountMap.put(key, 1);
							}
						}
					}	
					
				}else{
					abilityExeCountMap.put(key, 1);
					Set<String> set = new HashSet<>();
					set.add(abilityInstanceId);
					abilityExeDifferMap.put(key, set);
					
					if(successMap.get(abilityInstanceId).booleanValue()){
						//成功数+1
						abilityExeSuccessCountMap.put(key, 1);
					}else{
						//失败数+1
						abilityExeFailCountMap.put(key, 1);
					}	
				}

			}
			
			//整合结果集合
			List<Map> retList = new ArrayList<>();
			Map retMap = null;
			for(String key:abilityTenantKeySet){
				retMap = new HashMap<>();
				String [] keyArr = key.split("\\^\\$\\^");
				String _abilityName = keyArr[0];
				String _tenantName = keyArr[1];
				//规则:同一个租户对于能力标签,在某个时间点其中一个能力实例执行异常,则认为他的这次请求失败
				Integer allExeCount = abilityExeCountMap.get(key);
				//总次数-失败:能力流程执行,其中一个服务返回结果失败,则认为本次能力流程执行失败
				Integer successExeCount = abilityExeSuccessCountMap.get(key);
				Integer failExeCount = abilityExeFailCountMap.get(key);
				Double avgCostTime = avgCostTimeMap.get(key);
				// A pair with only failures or only successes has no entry in the other map, so
				// that count becomes 0.
				if(null == successExeCount){successExeCount = 0;}
				if(null == failExeCount){failExeCount = 0;}
				
				//保留两位小数的double
				BigDecimal decimal = BigDecimal.valueOf(((float)successExeCount/allExeCount)).setScale(2,RoundingMode.HALF_UP);
				// decimal holds successExeCount/allExeCount rounded half up to two places, with
				// allExeCount at least 1; 2 successes of 3 give 0.6666667 as a float, rounded to
				// 0.67 before being scaled by 100 into a percentage.
				Double decimalNew = decimal.doubleValue() * 100;
				retMap.put("ABILITY_NAME", _abilityName);
				retMap.put("TENANT_NAME", _tenantName);
				retMap.put("EXE_COUNT", allExeCount);
				retMap.put("SUCCESS_COUNT", successExeCount);
				retMap.put("FAIL_COUNT", failExeCount);
				retMap.put("AVG_COST_TIME", avgCostTime);
				retMap.put("SUCCESS_RATIO", decimalNew);	
				retList.add(retMap);
			}
			//基于orderByCol和ascOrDesc进行排序
			UsageLogExeMapCompare compare = new UsageLogExeMapCompare(orderByCol,ascOrDesc);
			// Without a recognised column and direction the comparator returns 0 everywhere, and
			// the list stays in hash-set order.
			bubbleSort(retList,compare);
			return retList;
		}
		// No rows yield null rather than an empty list, so callers must check for null.
		return null;
	}
	
	/**
	 * Splits a comma-separated id string, trims each part and strips one matching pair of single
	 * or double quotes; 'a', "b" ,c gives a, b and c. Null gives an empty list, and an empty
	 * string gives one empty value.
	 */
	private static List<String> splitIdList(String ids) {
		List<String> values = new ArrayList<>();
		if (ids == null) {
			return values;
		}
		for (String part : ids.split(",")) {
			String value = part.trim();
			int len = value.length();
			// len >= 2 leaves a lone quote character as it is; a bare pair of quotes becomes an
			// empty id.
			if (len >= 2 && ((value.charAt(0) == '\'' && value.charAt(len - 1) == '\'')
					|| (value.charAt(0) == '"' && value.charAt(len - 1) == '"'))) {
				value = value.substring(1, len - 1);
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Builds numbered JPA placeholders from start: buildPlaceholders(3, 2) gives ?3,?4, and a
	 * count of 0 gives an empty string.
	 */
	private static String buildPlaceholders(int start, int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append("?").append(start + i);
		}
		return builder.toString();
	}

	/**
	 *  将指定字符串按照给定的日期格式转换为date类型
	 * @param date
	 * @param format
	 * @return
	 * @throws Exception
	 */
	private Date getDateFromString(String date,String format) throws Exception{
		// An empty date or format yields null instead of being parsed.
		if (StringUtils.isEmpty(date) || StringUtils.isEmpty(format)){
			return null;
		}
		// SimpleDateFormat is not thread-safe, so a new one is built on each call; it parses
		// leniently by default, rolling out-of-range fields over.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.parse(date);
	}
	
	/**
	 * 获取指定日期的日期(时间)字符串
	 * @param date
	 * @param format
	 * @return
	 * @throws Exception
	 */
	private static String getFormatDate(Date date,String format) throws Exception {
		// A null date or blank format yields null instead of a string.
		if(null == date || StringUtils.isBlank(format)){
			return null;
		}
        SimpleDateFormat formatter = new SimpleDateFormat(format);  
        return formatter.format(date);  
    } 
	
	
	/**
	 * Sorts in place by swapping neighbours whenever compare returns exactly 1, which this
	 * comparator returns only for a pair it wants reordered. An empty or one-element list is left
	 * unchanged.
	 */
	private void bubbleSort(List<Map> list,UsageLogExeMapCompare compare){
	    int size = list.size();
	    if (size == 1){
	    	return;
	    }
	    Map temp = null;
	    for(int i=0;i<size-1;i++){
	    	for(int j = 0;j<size-1-i;j++){
	    		if(compare.compare(list.get(j), list.get(j+1)) == 1){
	    			temp = list.get(j);
	    			list.set(j, list.get(j+1));
	    			list.set(j+1, temp);	
				}
	    	}
	    }
	}
	
	/**
	 * Returns only 0 or 1, where 1 means o1 belongs after o2 in the requested order; bubbleSort
	 * relies on exactly that value.
	 */
	private class UsageLogExeMapCompare implements Comparator<Map>{
		private String orderCol;
		private String ascOrDesc;
	
        public UsageLogExeMapCompare(String orderCol,String ascOrDesc) {
        	this.orderCol = orderCol;
        	this.ascOrDesc = ascOrDesc;
        }
		
		@Override
		public int compare(Map o1, Map o2) {
			// Without a column or direction every pair compares 0, so nothing moves.
			if(StringUtils.isEmpty(this.orderCol) || StringUtils.isEmpty(this.ascOrDesc)){
				return 0;
			}
			// Only ASC selects ascending; any other direction text sorts descending.
			if( "AVG_COST_TIME".equals(this.orderCol)){
				if("ASC".equals(this.ascOrDesc)){
					return (Double)o1.get("AVG_COST_TIME") <= (Double)o2.get("AVG_COST_TIME") ? 0 : 1;
				}else{
					return (Double)o1.get("AVG_COST_TIME") > (Double)o2.get("AVG_COST_TIME") ? 0 : 1;
				}	
			}else if( "SUCCESS_RATIO".equals(this.orderCol)){
				if("ASC".equals(this.ascOrDesc)){
					return (Double)o1.get("SUCCESS_RATIO") <= (Double)o2.get("SUCCESS_RATIO") ? 0 : 1;
				}else{
					return (Double)o1.get("SUCCESS_RATIO") > (Double)o2.get("SUCCESS_RATIO") ? 0 : 1;
				}
				
			}else if( "EXE_COUNT".equals(this.orderCol)){
				if("ASC".equals(this.ascOrDesc)){
					// EXE_COUNT values are Integer, unlike the Double ratio and average, so the
					// cast differs per column.
					return (Integer)o1.get("EXE_COUNT") <= (Integer)o2.get("EXE_COUNT") ? 0 : 1;
				}else{
					return (Integer)o1.get("EXE_COUNT") >= (Integer)o2.get("EXE_COUNT") ? 0 : 1;
				}
			}
			// Any other column name leaves the order unchanged.
			return 0;
		}	
	}

}
