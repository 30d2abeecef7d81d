-- The audit tables of torvolin.ingestionduplicate, under the names in diProperties.properties.
CREATE TABLE IF NOT EXISTS default.audit_tbl (batch STRING, tablename STRING, processName STRING, loadstatus STRING, harddeletebatch STRING, ingestiondt STRING);

CREATE TABLE IF NOT EXISTS default.audit_ing_dup (tablename STRING, batch STRING, next_success_batch STRING, bkp_location STRING, dup_flag STRING, load_strt_time STRING, processname STRING) PARTITIONED BY (ingestiondt STRING);
