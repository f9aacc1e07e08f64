-- Schema of the Oracle database stand-in (stubs.db.DatabaseServer): the tables and views the
-- tools use, with small seed rows. The PL/SQL packages are the classes in stubs.db.pkg.

-- wm_sysval
CREATE TABLE system_values (name VARCHAR(64) NOT NULL, value VARCHAR(512));
CREATE VIEW wm_system_values_v AS SELECT name, value FROM system_values;
INSERT INTO system_values VALUES ('DataRetentionDays', '90'), ('MailHost', 'localhost'),
  ('ReportFormats', 'html'), ('ReportFormats', 'pdf');
