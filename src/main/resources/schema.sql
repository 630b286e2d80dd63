create table if not exists bp_usage_log (
	ability_instance_id varchar(64),
	ability_id varchar(64),
	ability_name varchar(255),
	activity_name varchar(255),
	service_id varchar(64),
	service_name varchar(255),
	method_name varchar(255),
	method_type varchar(64),
	extension_code varchar(64),
	extension_name varchar(255),
	exception_code varchar(64),
	exception_message varchar(2000),
	tenant_id varchar(64),
	tenant_name varchar(255),
	is_success boolean,
	done_date datetime(3)
);

create table if not exists bp_catalog_services (
	service_catalog_id bigint,
	domain_service_id varchar(64)
);

create table if not exists bp_service_catalog (
	service_catalog_id bigint primary key,
	parent_ref_service_catalog_id bigint,
	name varchar(255)
);
