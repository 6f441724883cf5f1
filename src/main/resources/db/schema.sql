-- Escort Workflow database schema (PostgreSQL).
-- One database serves as both the common (auth) database and the client database.

CREATE SCHEMA common;
CREATE SCHEMA xr;
CREATE SCHEMA cfg;
CREATE SCHEMA wf;

-- ---------------------------------------------------------------- common (auth) database

CREATE TABLE common.client_db (
    client_code varchar(30) PRIMARY KEY,
    properties text,
    enabled boolean NOT NULL DEFAULT true
);

CREATE TABLE common.registry (
    key varchar(100) PRIMARY KEY,
    value text
);

-- ---------------------------------------------------------------- client database: shared objects

CREATE TABLE xr.olap_db (
    code varchar(30) PRIMARY KEY,
    jdbc_driver varchar(200),
    jdbc_url varchar(500),
    username varchar(100),
    password varchar(100)
);

CREATE TABLE cfg.registry (
    key varchar(100) PRIMARY KEY,
    value text
);

CREATE TABLE cfg.user_work_group (
    user_code varchar(30) NOT NULL,
    work_group_code varchar(30) NOT NULL,
    PRIMARY KEY (user_code, work_group_code)
);

CREATE TABLE cfg.wf_disposition_type (
    type smallint PRIMARY KEY,
    name varchar(60) NOT NULL
);

-- Account variables: one column a variable; the active ones are listed in cfg.wf_var_table_meta.
CREATE TABLE wf.client_var_value (
    xreference_id integer PRIMARY KEY,
    balance numeric(14,2)
);

CREATE TABLE cfg.wf_var_table_meta (
    wf_client_var_name varchar(63) PRIMARY KEY,
    active boolean NOT NULL DEFAULT true
);

CREATE VIEW wf.client_var_alias_view AS
    SELECT xreference_id AS xref_id, balance
    FROM wf.client_var_value;

-- Current state of each account on each track.
CREATE TABLE wf.xref_track (
    id serial PRIMARY KEY,
    xreference_id integer NOT NULL,
    track integer NOT NULL,
    event_code varchar(30),
    event_date timestamptz NOT NULL,
    event_qual varchar(60),
    event_wait smallint,
    disp_type smallint,
    disp_code varchar(30),
    disp_group varchar(60),
    disp_qual varchar(60),
    disp_order varchar(60),
    disp_message text,
    force_event_selection boolean,
    source_track_code integer,
    user_code varchar(30),
    UNIQUE (xreference_id, track)
);

-- ---------------------------------------------------------------- dispositioner

-- ---------------------------------------------------------------- KPI engine

-- ---------------------------------------------------------------- assignments and process launcher

-- Audit rows of the assignment runs (resource WORKLOAD) and of the launched processes (LAUNCHER);
-- the rows of one run or one launch share a group uuid.
CREATE TABLE wf.activity_log (
    id bigserial PRIMARY KEY,
    logged timestamptz NOT NULL DEFAULT now(),
    resource varchar(30) NOT NULL,
    action varchar(30) NOT NULL,
    details text,
    username varchar(30),
    group_uuid uuid
);

-- Each user's worklist: the accounts of wf.client_var_alias_view for which the user's predicate holds.
CREATE TABLE cfg.worklist_assignment_sql (
    username varchar(30) PRIMARY KEY,
    sql text NOT NULL
);

CREATE TABLE wf.worklist_assignment (
    username varchar(30) NOT NULL,
    xref_id integer NOT NULL,
    PRIMARY KEY (username, xref_id)
);

-- Rebuilds every user's worklist; returns the number of worklist rows written.
CREATE FUNCTION wf.assignments_recalc_all() RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    assignment record;
    assigned integer;
    total integer := 0;
BEGIN
    DELETE FROM wf.worklist_assignment;
    FOR assignment IN SELECT username, sql FROM cfg.worklist_assignment_sql ORDER BY username LOOP
        EXECUTE 'INSERT INTO wf.worklist_assignment (username, xref_id) '
            || 'SELECT $1, xref_id FROM wf.client_var_alias_view WHERE ' || assignment.sql
            USING assignment.username;
        GET DIAGNOSTICS assigned = ROW_COUNT;
        total := total + assigned;
    END LOOP;
    RETURN total;
END
$$;
