-- Demo data: client DEMO, served by this same database.

INSERT INTO common.registry (key, value) VALUES
    ('client.default.properties', 'timezone=UTC');

INSERT INTO common.client_db (client_code, properties, enabled) VALUES
    ('DEMO', 'pg.jdbc.client.url=jdbc:postgresql://127.0.0.1:5432/' || current_database() || E'\ntimezone=UTC', true);

INSERT INTO cfg.wf_disposition_type (type, name) VALUES
    (0, 'Terminal'), (1, 'Action'), (2, 'Wait'), (3, 'Review'), (4, 'Hold'), (5, 'Closed'), (6, 'Other');

-- ---------------------------------------------------------------- dispositioner

-- ---------------------------------------------------------------- KPI engine

-- Accounts 101..112 with their balances and their state on track 1 (billing) or 2 (denials), so
-- that the demo KPIs have tracks to check before any workflow has run. Ages count from now.
INSERT INTO cfg.user_work_group (user_code, work_group_code) VALUES
    ('ann', 'BILLING'), ('ben', 'BILLING'), ('cora', 'DENIALS')
    ON CONFLICT DO NOTHING;

INSERT INTO wf.client_var_value (xreference_id, balance) VALUES
    (101, 1200), (102, 300), (103, 150), (104, 80), (105, 2500), (106, 600),
    (107, 0), (108, 900), (109, 1100), (110, 200), (111, 50), (112, 5000);

INSERT INTO wf.xref_track (xreference_id, track, event_date, disp_type, disp_code, disp_group, disp_qual, user_code) VALUES
    (101, 1, now() - interval '45 days', 1, 'BILL', 'CLAIM', 'PRIMARY', 'ann'),
    (102, 1, now() - interval '20 days', 1, 'BILL', 'CLAIM', 'PRIMARY', 'ann'),
    (103, 1, now() - interval '10 days', 1, 'BILL', 'CLAIM', 'SECONDARY', 'ben'),
    (104, 1, now() - interval '5 days', 1, 'CALL', 'FOLLOWUP', 'PRIMARY', 'ben'),
    (105, 1, now() - interval '70 days', 1, 'CALL', 'FOLLOWUP', NULL, 'ben'),
    (106, 1, now() - interval '15 days', 2, 'WAIT', 'PAYER', 'PRIMARY', 'ann'),
    (107, 1, now() - interval '3 days', 0, 'DONE', 'CLOSED', NULL, NULL),
    (108, 2, now() - interval '35 days', 3, 'DENY', 'DENIAL_MED', 'APPEAL1', 'cora'),
    (109, 2, now() - interval '25 days', 3, 'DENY', 'DENIAL_MED', 'APPEAL1', 'cora'),
    (110, 2, now() - interval '8 days', 3, 'DENY', 'DENIAL_ADM', 'APPEAL2', 'cora'),
    (111, 2, now() - interval '2 days', 3, 'REBILL', 'DENIAL_ADM', 'FIX', 'ben'),
    (112, 2, now() - interval '90 days', 4, 'HOLD', 'DENIAL_MED', NULL, 'ann');

-- One KPI per aggregation level. Conditions are tried in order and the first one met gives the
-- alert level (type = problem, caution or excellent).
INSERT INTO cfg.wf_kpi (name, description, agg_level, declaration) VALUES
    ('OPEN_WORK', 'Open billing work by track, type and code', 'C',
     '<wf_kpi>
  <filters operator="AND">
    <filter track="1" type_operator="IN" type_value="1,2"/>
    <filter code_operator="NE" code_value="DONE"/>
  </filters>
  <conditions>
    <condition type="problem" operator="OR">
      <check name="Oldest" operator="GE" value="60"/>
      <check name="TotalBalance" operator="GT" value="5000"/>
    </condition>
    <condition type="caution" operator="AND">
      <check name="Count" operator="GE" value="2"/>
      <check name="Average" operator="GT" value="20"/>
    </condition>
    <condition type="excellent" operator="AND">
      <check name="Count" operator="GE" value="1"/>
    </condition>
  </conditions>
</wf_kpi>'),
    ('DENIALS_BY_GROUP', 'Denials of the denial team by disposition group', 'G',
     '<wf_kpi>
  <filters operator="or">
    <filter group_operator="_%" group_value="DENIAL"/>
    <filter track="2" code_operator="%_%" code_value="BILL"/>
  </filters>
  <conditions>
    <condition type="problem" operator="OR">
      <check name="TotalBalance" operator="GT" value="4000"/>
    </condition>
    <condition type="caution" operator="OR">
      <check name="AverageBalance" operator="GE" value="1000"/>
      <check name="Oldest" operator="GT" value="30"/>
    </condition>
    <condition type="excellent" operator="AND">
      <check name="Count" operator="LE" value="5"/>
      <check name="Oldest" operator="LT" value="30"/>
    </condition>
  </conditions>
</wf_kpi>'),
    ('QUALIFIER_AGING', 'Aging of the billing and denial teams by qualifier', 'Q',
     '<wf_kpi>
  <filters operator="AND">
    <filter type_operator="LE" type_value="3" code_operator="NIN" code_value="DONE,HOLD"/>
    <filter qual_operator="N%_" qual_value="2"/>
  </filters>
  <conditions>
    <condition type="problem" operator="AND">
      <check name="Oldest" operator="GT" value="40"/>
      <check name="Count" operator="GT" value="1"/>
    </condition>
    <condition type="caution" operator="OR">
      <check name="AverageBalance" operator="GE" value="600"/>
      <check name="Oldest" operator="GE" value="30"/>
    </condition>
    <condition type="excellent" operator="OR">
      <check name="Count" operator="EQ" value="1"/>
    </condition>
  </conditions>
</wf_kpi>');

INSERT INTO cfg.wf_kpi_work_group (kpi_id, work_group_code)
    SELECT id, 'DENIALS' FROM cfg.wf_kpi WHERE name = 'DENIALS_BY_GROUP'
    UNION ALL SELECT id, 'BILLING' FROM cfg.wf_kpi WHERE name = 'QUALIFIER_AGING'
    UNION ALL SELECT id, 'DENIALS' FROM cfg.wf_kpi WHERE name = 'QUALIFIER_AGING';

-- ---------------------------------------------------------------- assignments and process launcher

-- Worklists: small balances to one user, large ones to the other.
INSERT INTO cfg.worklist_assignment_sql (username, sql) VALUES
    ('alice', 'balance < 1000'),
    ('bob', 'balance >= 1000');
