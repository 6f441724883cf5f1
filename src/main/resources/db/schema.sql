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
    balance numeric(14,2),
    state varchar(2)
);

CREATE TABLE cfg.wf_var_table_meta (
    wf_client_var_name varchar(63) PRIMARY KEY,
    active boolean NOT NULL DEFAULT true
);

CREATE VIEW wf.client_var_alias_view AS
    SELECT xreference_id AS xref_id, balance, state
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

-- Workflow configuration: events, dispositions, tracks and the diagram items (rules) of each track.
CREATE TABLE cfg.wf_event (
    event_code varchar(30) PRIMARY KEY,
    name varchar(100),
    qualifier_type_code varchar(30)
);

CREATE TABLE cfg.wf_disposition (
    type smallint NOT NULL REFERENCES cfg.wf_disposition_type,
    code varchar(30) NOT NULL,
    name varchar(100),
    qualifier_type_code varchar(30),
    PRIMARY KEY (type, code)
);

-- Track 0 holds the subroutines and has no state of its own on the accounts.
-- false_expression_behavior: 0 clear the disposition, 1 keep it, 2 log false_expression_event_code
-- while the track is open.
CREATE TABLE cfg.wf_track (
    track_code integer PRIMARY KEY,
    name varchar(100),
    close_if_stopped boolean NOT NULL DEFAULT false,
    allow_open_via_user_logged_event boolean NOT NULL DEFAULT true,
    allow_open_via_track_connector boolean NOT NULL DEFAULT true,
    expression text,
    default_event_code varchar(30) REFERENCES cfg.wf_event,
    false_expression_behavior smallint,
    false_expression_event_code varchar(30) REFERENCES cfg.wf_event,
    sort_order smallint NOT NULL DEFAULT 0
);

-- Further events a track logs while it holds a disposition and the expression is true.
CREATE TABLE cfg.wf_track_expression (
    track_code integer NOT NULL REFERENCES cfg.wf_track,
    event_code varchar(30) NOT NULL REFERENCES cfg.wf_event,
    expression text NOT NULL
);

CREATE TABLE cfg.wf_diagram (
    code varchar(30) PRIMARY KEY,
    name varchar(100)
);

-- One row a diagram item. item_type: 1 event, 2 disposition, 3 logical, 4 track question,
-- 5 pointer, 6 connector, 7 track pointer, 8 track connector, 9 assignment, 10 comment,
-- 11 subroutine enter, 12 subroutine exit, 13 subroutine call.
-- next_item_id continues the flow (the true branch of a logical or question item); other_item_id
-- is the false branch, the connector of a pointer or track pointer, the enter item of a
-- subroutine call. Items of type 1 to 10 and 13 have one row in the table of their type below.
CREATE TABLE cfg.wf_item (
    id integer PRIMARY KEY,
    track_code integer NOT NULL REFERENCES cfg.wf_track,
    diagram_code varchar(30) REFERENCES cfg.wf_diagram,
    item_type smallint NOT NULL,
    next_item_id integer REFERENCES cfg.wf_item,
    other_item_id integer REFERENCES cfg.wf_item
);

CREATE TABLE cfg.wf_item_event (
    id integer PRIMARY KEY REFERENCES cfg.wf_item,
    event_code varchar(30) NOT NULL REFERENCES cfg.wf_event,
    qualifier_formula text
);

-- For type 0, disp_code says what ends the track: '0' closes it, '2' ends it in error with the
-- code held in order_formula, '1' closes it when qualifier_formula is true and errs otherwise.
CREATE TABLE cfg.wf_item_disposition (
    id integer PRIMARY KEY REFERENCES cfg.wf_item,
    disp_type smallint NOT NULL REFERENCES cfg.wf_disposition_type,
    disp_code varchar(30) NOT NULL,
    group_formula text,
    qualifier_formula text,
    order_formula text
);

CREATE TABLE cfg.wf_item_logical (
    id integer PRIMARY KEY REFERENCES cfg.wf_item,
    expression text NOT NULL
);

-- question_type: 0 the track has events, 1 the track has a disposition.
CREATE TABLE cfg.wf_item_track_question (
    id integer PRIMARY KEY REFERENCES cfg.wf_item,
    question_track integer NOT NULL REFERENCES cfg.wf_track,
    question_type smallint NOT NULL
);

-- Names of pointers, connectors and subroutine calls.
CREATE TABLE cfg.wf_item_label (
    id integer PRIMARY KEY REFERENCES cfg.wf_item,
    name varchar(100) NOT NULL
);

-- behavior, when the target track's expression is false: 0 ignore, 1 error, 2 open the track.
CREATE TABLE cfg.wf_item_track_pointer (
    id integer PRIMARY KEY REFERENCES cfg.wf_item,
    behavior smallint NOT NULL
);

CREATE TABLE cfg.wf_item_track_connector (
    id integer PRIMARY KEY REFERENCES cfg.wf_item,
    weight smallint NOT NULL DEFAULT 0
);

CREATE TABLE cfg.wf_item_assignment (
    id integer PRIMARY KEY REFERENCES cfg.wf_item,
    variable_name varchar(63) NOT NULL,
    expression text
);

CREATE TABLE cfg.wf_item_comment (
    id integer PRIMARY KEY REFERENCES cfg.wf_item,
    text text
);

-- Variables of the formulas besides the account variables (cfg.wf_var_table_meta): diagram
-- variables live while a track runs, lookup variables are read by Lookup(NAME, modifier, default),
-- global variables hold one value each. Formulas name them in upper case.
CREATE TABLE cfg.wf_diagram_var (
    name varchar(63) PRIMARY KEY
);

-- type: 0 text, 1 date, 2 number.
CREATE TABLE cfg.wf_lookup_var (
    name varchar(63) PRIMARY KEY,
    type smallint NOT NULL
);

CREATE TABLE cfg.wf_lookup_var_value (
    name varchar(63) NOT NULL REFERENCES cfg.wf_lookup_var,
    modifier varchar(63) NOT NULL,
    value text,
    PRIMARY KEY (name, modifier)
);

-- type: 's' text, 'd' date, 'n' number.
CREATE TABLE cfg.wf_global_var (
    name varchar(63) PRIMARY KEY,
    type char(1) NOT NULL,
    content text
);

CREATE VIEW wf.wf_global_var_view AS
    SELECT name, content
    FROM cfg.wf_global_var;

-- Events logged on the accounts: by users, by other systems, and by the dispositioner (source E6T
-- for track expressions, E6C for track connectors).
CREATE TABLE wf.xref_event (
    id serial PRIMARY KEY,
    xreference_id integer NOT NULL,
    event_code varchar(30) NOT NULL,
    event_date timestamptz NOT NULL,
    event_qual varchar(60),
    event_wait smallint,
    exported boolean NOT NULL DEFAULT false,
    source varchar(10),
    user_code varchar(30),
    launching_track_code integer,
    source_track_code integer,
    source_event_code varchar(30),
    disp_code varchar(30),
    disp_group varchar(60),
    disp_qual varchar(60)
);

CREATE INDEX xref_event_xreference_id ON wf.xref_event (xreference_id);

-- Messages of the last runs: type 'E' error, 'I' information; xref_id 0 for a whole batch.
CREATE TABLE wf.disp_log (
    id serial PRIMARY KEY,
    xref_id integer NOT NULL,
    type char(1) NOT NULL,
    message text,
    logged timestamptz NOT NULL DEFAULT now()
);

-- The queue: accounts waiting for the dispositioner, split into batches of a session. Accounts
-- queued with no batch are batched by "-u".
CREATE TABLE wf.disp_session (
    id serial PRIMARY KEY,
    created timestamptz NOT NULL DEFAULT now()
);

CREATE SEQUENCE wf.disp_batch_id_seq;

CREATE TABLE wf.disp_batch (
    id integer PRIMARY KEY DEFAULT nextval('wf.disp_batch_id_seq'),
    session_id integer NOT NULL REFERENCES wf.disp_session ON DELETE CASCADE,
    created timestamptz NOT NULL DEFAULT now()
);

ALTER SEQUENCE wf.disp_batch_id_seq OWNED BY wf.disp_batch.id;

CREATE TABLE wf.disp_queue (
    xref_id integer NOT NULL,
    batch_id integer REFERENCES wf.disp_batch ON DELETE CASCADE,
    queued timestamptz NOT NULL DEFAULT now()
);

CREATE INDEX disp_queue_batch_id ON wf.disp_queue (batch_id);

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
