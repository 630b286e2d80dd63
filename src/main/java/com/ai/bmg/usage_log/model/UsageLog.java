/*
 * Holds one usage log record as a plain bean: the ability and its instance, the ability and tenant
 * names, whether it succeeded and when it finished.
 */
package com.ai.bmg.usage_log.model;

import java.sql.Timestamp;

public class UsageLog {

	private String abilityId;
	private String abilityInstanceId;
	private String abilityName;
	private String tenantName;
	/**
	 * A boxed Boolean, so the flag can be null as well as true or false.
	 */
	private Boolean isSuccess;
	/**
	 * java.sql.Timestamp keeps fractional seconds along with the date and time.
	 */
	private Timestamp doneDate;

	public void setAbilityId(String abilityId) {
		this.abilityId = abilityId;
	}

	public String getAbilityInstanceId() {
		return abilityInstanceId;
	}

	public void setAbilityInstanceId(String abilityInstanceId) {
		this.abilityInstanceId = abilityInstanceId;
	}

	public String getAbilityName() {
		return abilityName;
	}

	public void setAbilityName(String abilityName) {
		this.abilityName = abilityName;
	}

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public Boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public Timestamp getDoneDate() {
		return doneDate;
	}

	public void setDoneDate(Timestamp doneDate) {
		this.doneDate = doneDate;
	}
}
