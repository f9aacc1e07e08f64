-- Schema of the Oracle database stand-in (stubs.db.DatabaseServer): the tables and views the
-- tools use, with small seed rows. The PL/SQL packages are the classes in stubs.db.pkg.

-- wm_sysval
CREATE TABLE system_values (name VARCHAR(64) NOT NULL, value VARCHAR(512));
CREATE VIEW wm_system_values_v AS SELECT name, value FROM system_values;
INSERT INTO system_values VALUES ('DataRetentionDays', '90'), ('MailHost', 'localhost'),
  ('ReportFormats', 'html'), ('ReportFormats', 'pdf');

-- dbspace_admin: data files and free space, in bytes
CREATE SCHEMA sys;
CREATE TABLE sys.dba_tablespaces (tablespace_name VARCHAR(30) PRIMARY KEY);
CREATE TABLE sys.dba_data_files (file_id INT PRIMARY KEY, tablespace_name VARCHAR(30), file_name VARCHAR(512),
  bytes NUMBER(20));
CREATE TABLE sys.dba_free_space (file_id INT, tablespace_name VARCHAR(30), bytes NUMBER(20));
INSERT INTO sys.dba_tablespaces VALUES ('SYSTEM'), ('USERS'), ('VT_DATA');
INSERT INTO sys.dba_data_files VALUES (1, 'SYSTEM', '/u01/oradata/vtdb/system01.dbf', 524288000),
  (2, 'USERS', '/u01/oradata/vtdb/users01.dbf', 104857600),
  (3, 'VT_DATA', '/u01/oradata/vtdb/vt_data01.dbf', 209715200);
INSERT INTO sys.dba_free_space VALUES (1, 'SYSTEM', 31457280), (1, 'SYSTEM', 20971520), (3, 'VT_DATA', 157286400);

-- schema_admin: the schema's objects, and the entity model
CREATE TABLE user_objects (object_name VARCHAR(128), object_type VARCHAR(30), status VARCHAR(7));
INSERT INTO user_objects VALUES ('SYSTEM_VALUES', 'TABLE', 'VALID'), ('WMN_ENTITY', 'TABLE', 'VALID'),
  ('WM_SYSTEM_VALUES_V', 'VIEW', 'INVALID'), ('WM_SYSVAL', 'PACKAGE', 'INVALID'), ('DBMS_OUTPUT', 'PACKAGE', 'VALID');
CREATE VIEW user_tables AS SELECT table_name, row_count_estimate num_rows FROM information_schema.tables
  WHERE table_schema = 'PUBLIC' AND table_type = 'BASE TABLE';
CREATE TABLE wmn_entity (entity_id INT PRIMARY KEY, entity_name VARCHAR(64));
CREATE TABLE wmn_context (context_id INT PRIMARY KEY, context_name VARCHAR(64), context_use CHAR(1));
CREATE TABLE wmn_entity_context (entity_id INT, parent_entity_id INT, context_id INT);
CREATE TABLE wmd_dict_name (entity_id INT, name VARCHAR(64));
INSERT INTO wmn_entity VALUES (1, 'BSC'), (2, 'CELL'), (3, 'SITE');
INSERT INTO wmn_context VALUES (1, 'Radio Network', 'R'), (2, 'Transport', 'T');
INSERT INTO wmn_entity_context VALUES (1, NULL, 1), (2, 1, 1), (3, 1, 1);
INSERT INTO wmd_dict_name VALUES (2, 'rg_reap'), (3, 'rg_other');

-- schedule_admin: job types, their licences and cleanup periods (seconds), and the jobs;
-- period D daily, H hourly, M monthly, O once, I immediate
CREATE TABLE sched_job_types (job_type INT PRIMARY KEY, name VARCHAR(64));
CREATE TABLE sched_license (job_type INT PRIMARY KEY, in_use INT, maximum INT, disabled CHAR(1));
CREATE TABLE job_type (id INT PRIMARY KEY, description VARCHAR(64));
CREATE TABLE sched_cleanup (job_type INT PRIMARY KEY, schedule_cleanup INT);
CREATE TABLE schedule (job_name VARCHAR(64) PRIMARY KEY, job_type INT, start_time DATE, period CHAR(1),
  enabled CHAR(1), needs_msg_update CHAR(1));
INSERT INTO sched_job_types VALUES (1, 'Report'), (2, 'Data Export'), (3, 'Summary');
INSERT INTO sched_license VALUES (1, 0, 5, 'N'), (2, 1, 2, 'N'), (3, 0, 3, 'Y');
INSERT INTO job_type VALUES (1, 'Report'), (2, 'Data Export'), (3, 'Summary');
INSERT INTO sched_cleanup VALUES (1, 3600);
INSERT INTO schedule VALUES ('daily_report', 1, TIMESTAMP '2026-12-18 06:00:00', 'D', 'Y', 'N'),
  ('cell_export', 2, TIMESTAMP '2026-12-17 23:30:00', 'H', 'Y', 'N'),
  ('month_summary', 3, TIMESTAMP '2027-01-01 02:00:00', 'M', 'N', 'N'),
  ('adhoc_report', 1, TIMESTAMP '2026-12-20 12:00:00', 'O', 'Y', 'N');

-- part_admin: the tables of each partitioned table type, with the unit of their partitions (one an
-- HOUR or a DAY, named P + yyyymmdd[hh]) and how many past ones to keep; and their partitions
CREATE TABLE part_table_type (table_type VARCHAR(30), table_name VARCHAR(30), period VARCHAR(4), past_part INT);
CREATE TABLE user_tab_partitions (table_name VARCHAR(30), partition_name VARCHAR(30), partition_date DATE,
  compression VARCHAR(8));
INSERT INTO part_table_type VALUES ('hourly', 'CELL_STATS_H', 'HOUR', 48), ('hourly', 'BSC_STATS_H', 'HOUR', 48),
  ('daily', 'CELL_STATS_D', 'DAY', 30), ('daily', 'BSC_STATS_D', 'DAY', 30);
INSERT INTO user_tab_partitions VALUES
  ('CELL_STATS_D', 'P20261201', TIMESTAMP '2026-12-01 00:00:00', 'DISABLED'),
  ('CELL_STATS_D', 'P20261202', TIMESTAMP '2026-12-02 00:00:00', 'DISABLED'),
  ('CELL_STATS_D', 'P20261203', TIMESTAMP '2026-12-03 00:00:00', 'DISABLED'),
  ('BSC_STATS_D', 'P20261201', TIMESTAMP '2026-12-01 00:00:00', 'DISABLED'),
  ('BSC_STATS_D', 'P20261202', TIMESTAMP '2026-12-02 00:00:00', 'DISABLED'),
  ('CELL_STATS_H', 'P2026120100', TIMESTAMP '2026-12-01 00:00:00', 'DISABLED'),
  ('BSC_STATS_H', 'P2026120100', TIMESTAMP '2026-12-01 00:00:00', 'DISABLED');

-- rh_admin: entity rehoming records
CREATE TABLE rh_rehoming (entity VARCHAR(64), old_key VARCHAR(128), new_key VARCHAR(128), rh_time DATE,
  old_start DATE, new_end DATE, audit_user VARCHAR(30));
INSERT INTO rh_rehoming VALUES ('CELL', 'BSC1/CELL7', 'BSC2/CELL7', TIMESTAMP '2026-11-02 10:00:00', NULL, NULL, 'sysadm');

-- tz_admin: daylight savings rules (start and end: after, before, day, exact, first, last, month,
-- time; savings in minutes) and timezone regions (GMT offset in minutes)
CREATE TABLE wm_dst_rule (id INT PRIMARY KEY, s_after VARCHAR(16), s_before VARCHAR(16), s_day VARCHAR(4),
  s_exact VARCHAR(8), s_first VARCHAR(16), s_last VARCHAR(16), s_month VARCHAR(4), s_time VARCHAR(8),
  e_after VARCHAR(16), e_before VARCHAR(16), e_day VARCHAR(4), e_exact VARCHAR(8), e_first VARCHAR(16),
  e_last VARCHAR(16), e_month VARCHAR(4), e_time VARCHAR(8), savings INT);
CREATE TABLE wm_tz_region (name VARCHAR(64) PRIMARY KEY, gmt_offset INT, dst_rule_id INT);
INSERT INTO wm_dst_rule VALUES
  (1, NULL, NULL, NULL, NULL, NULL, 'sunday', '03', '01:00', NULL, NULL, NULL, NULL, NULL, 'sunday', '10', '01:00', 60),
  (2, 'sunday', NULL, '07', NULL, NULL, NULL, '03', '02:00', NULL, NULL, NULL, NULL, 'sunday', NULL, '11', '02:00', 60);
INSERT INTO wm_tz_region VALUES ('Europe/London', 0, 1), ('America/New_York', -300, 2), ('Asia/Tokyo', 540, NULL);

-- report_copy and userdocs_impexp: folders (1 is the root, "/"), each with a folder document that
-- the documents in it name as parent; report results and their files (DatabaseServer writes the
-- files and gives their paths); user documents and their query texts
CREATE TABLE pm_folder (id INT PRIMARY KEY, parent_id INT, name VARCHAR(128));
CREATE TABLE pm_document_type (document_type_id INT PRIMARY KEY, document_type_name VARCHAR(64));
CREATE TABLE pm_document (document_id INT PRIMARY KEY, name VARCHAR(128), document_type_id INT, parent_doc_id INT,
  document_fk INT, query_id INT);
CREATE TABLE pm_query (query_id INT PRIMARY KEY, query_text VARCHAR(4000));
CREATE TABLE pe_report_result (report_result_id INT PRIMARY KEY, task_id INT, report_id INT, file_id INT);
CREATE TABLE pm_file (file_id INT PRIMARY KEY, filename VARCHAR(512));
CREATE SCHEMA pe_folder;
CREATE ALIAS pe_folder.FS_LookupFolderByPath FOR 'stubs.db.pkg.PeFolder.lookupFolderByPath';
INSERT INTO pm_document_type VALUES (1, 'Folder'), (2, 'Report Result'), (3, 'User Document');
INSERT INTO pm_folder VALUES (1, NULL, 'ROOT'), (2, 1, 'Reports'), (3, 2, 'Daily'), (4, 1, 'Users'), (5, 4, 'alee'),
  (6, 4, 'bkim');
INSERT INTO pm_document VALUES (100, 'ROOT', 1, NULL, 1, NULL), (101, 'Reports', 1, 100, 2, NULL),
  (102, 'Daily', 1, 101, 3, NULL), (103, 'Users', 1, 100, 4, NULL), (104, 'alee', 1, 103, 5, NULL),
  (105, 'bkim', 1, 103, 6, NULL),
  (201, 'Cell traffic: 2026/12/16', 2, 102, 1, NULL), (202, 'BSC summary', 2, 102, 2, NULL),
  (301, 'Busy cells', 3, 104, NULL, 1), (302, 'Drop trend', 3, 104, NULL, 2);
INSERT INTO pm_query VALUES (1, 'select cell, traffic from cell_stats where busy = 1'),
  (2, 'select day, drops from drop_stats where cells in doc:301');
INSERT INTO pe_report_result VALUES (1, 11, 21, 1), (2, 12, 22, 2);
INSERT INTO pm_file VALUES (1, 'cell_traffic_1.xml'), (2, 'bsc_summary_2.xml.zip');

-- userdocs_impexp staging: exp_col/exp_met the columns of each exported table, exp_des the rows
-- (data: the values in column order, URL-encoded, comma-separated, ~ for null), exp_msg the
-- documents an import made (old id, new id), exp_query_text the query texts to import
CREATE TABLE exp_col (table_name VARCHAR(30), column_name VARCHAR(30), ordinal INT);
CREATE TABLE exp_met (table_name VARCHAR(30), column_name VARCHAR(30), ordinal INT);
CREATE TABLE exp_des (row_id CHAR(18), id INT, p_id INT, table_name VARCHAR(30), data CLOB);
CREATE TABLE exp_msg (old_id INT, new_id INT, message VARCHAR(512));
CREATE TABLE exp_query_text (query_id INT, query_text VARCHAR(4000));
CREATE TABLE exp_wm_locales (locale VARCHAR(16), name VARCHAR(64));
INSERT INTO exp_wm_locales VALUES ('en_US', 'English (United States)');
CREATE VIEW exp_wm_dst_rules AS SELECT * FROM wm_dst_rule;
