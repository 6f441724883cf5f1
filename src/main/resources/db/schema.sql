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

-- KPI definitions: agg_level C (track, type, code), G (+ group) or Q (+ group and qualifier);
-- declaration is the <wf_kpi> XML document of filters and conditions.
CREATE TABLE cfg.wf_kpi (
    id serial PRIMARY KEY,
    name varchar(60) NOT NULL UNIQUE,
    description text,
    agg_level char(1) NOT NULL DEFAULT 'C' CHECK (agg_level IN ('C', 'G', 'Q')),
    declaration text,
    active boolean NOT NULL DEFAULT true
);

-- A KPI with work groups counts only the tracks of those groups' users.
CREATE TABLE cfg.wf_kpi_work_group (
    kpi_id integer NOT NULL REFERENCES cfg.wf_kpi (id) ON DELETE CASCADE,
    work_group_code varchar(30) NOT NULL,
    PRIMARY KEY (kpi_id, work_group_code)
);

-- Operators of filters and checks; in sql, ? stands for the value.
CREATE TABLE cfg.comparison_operator (
    code varchar(4) PRIMARY KEY,
    label varchar(60) NOT NULL,
    sql varchar(60) NOT NULL
);

INSERT INTO cfg.comparison_operator (code, label, sql) VALUES
    ('EQ', '=', '= ?'),
    ('NE', '<>', '<> ?'),
    ('LT', '<', '< ?'),
    ('GT', '>', '> ?'),
    ('GE', '>=', '>= ?'),
    ('LE', '<=', '<= ?'),
    ('IN', 'in', 'IN (?)'),
    ('NIN', 'not in', 'NOT IN (?)'),
    ('NL', 'is null', 'IS NULL'),
    ('NNL', 'is not null', 'IS NOT NULL'),
    ('_%', 'begins with', 'LIKE ''?%'''),
    ('N_%', 'does not begin with', 'NOT LIKE ''?%'''),
    ('N%_', 'does not end with', 'NOT LIKE ''%?'''),
    ('%_%', 'contains', 'LIKE ''%?%'''),
    ('N%_%', 'does not contain', 'NOT LIKE ''%?%''');

-- Alert levels; a condition's type names the description.
CREATE TABLE cfg.wf_kpi_alert_level (
    code varchar(1) PRIMARY KEY,
    description varchar(30) NOT NULL
);

INSERT INTO cfg.wf_kpi_alert_level (code, description) VALUES
    ('E', 'excellent'), ('C', 'caution'), ('P', 'problem');

-- One row per alert: a group of tracks that met a condition.
CREATE TABLE wf.kpi_detail (
    id serial PRIMARY KEY,
    kpi_name varchar(60) NOT NULL,
    alert_level varchar(30),
    track_code integer,
    disp_type smallint,
    disp_code varchar(30),
    disp_group varchar(60),
    disp_qual varchar(60),
    condition_criteria text,
    record_count bigint,
    total_balance numeric(16,2),
    average_balance numeric(16,2),
    max_age integer,
    avg_age integer
);

-- One row per KPI: when it was calculated, its filters and the worst alert level (E, C or P).
CREATE TABLE wf.kpi_federated (
    kpi_name varchar(60) PRIMARY KEY,
    calculated timestamp NOT NULL,
    agg_level char(1),
    filter text,
    alert_level varchar(1)
);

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
