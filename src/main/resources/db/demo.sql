-- Demo data: client DEMO, served by this same database.

INSERT INTO common.registry (key, value) VALUES
    ('client.default.properties', 'timezone=UTC');

INSERT INTO common.client_db (client_code, properties, enabled) VALUES
    ('DEMO', 'pg.jdbc.client.url=jdbc:postgresql://127.0.0.1:5432/' || current_database() || E'\ntimezone=UTC', true);

INSERT INTO cfg.wf_disposition_type (type, name) VALUES
    (0, 'Terminal'), (1, 'Action'), (2, 'Wait'), (3, 'Review'), (4, 'Hold'), (5, 'Closed'), (6, 'Other');

-- ---------------------------------------------------------------- dispositioner

-- Workflow: track 1 follows the bills, track 2 collections, track 3 reviews big balances;
-- track 0 holds the subroutine ADJUST.
INSERT INTO cfg.wf_event (event_code, name) VALUES
    ('BILL', 'Bill sent'),
    ('PAY', 'Payment received'),
    ('COLL', 'Placed in collections'),
    ('REVIEW', 'Balance review');

INSERT INTO cfg.wf_disposition (type, code, name) VALUES
    (0, '0', 'Close the track'),
    (0, '1', 'Close the track or end it in error'),
    (0, '2', 'End the track in error'),
    (0, 'ONREVIEW', 'Under review'),
    (0, 'CREDIT', 'Credit balance'),
    (1, 'FOLLOWUP', 'Follow up'),
    (1, 'COLLECT', 'Collect'),
    (2, 'WAIT', 'Wait for payment'),
    (2, 'PARTPAID', 'Partly paid'),
    (3, 'AUDIT', 'Audit the balance');

INSERT INTO cfg.wf_track (track_code, name, allow_open_via_track_connector, expression, default_event_code,
                          false_expression_behavior, sort_order) VALUES
    (0, 'Subroutines', false, NULL, NULL, NULL, 0),
    (1, 'Billing', false, NULL, NULL, NULL, 1),
    (2, 'Collections', true, 'BALANCE > 0', NULL, 0, 2),
    (3, 'Review', false, 'BALANCE >= 5000', 'REVIEW', 0, 3);

INSERT INTO cfg.wf_diagram (code, name) VALUES
    ('BILLING', 'Billing'),
    ('COLLECTIONS', 'Collections'),
    ('REVIEW', 'Review'),
    ('ADJUST', 'Adjust the credit limit');

INSERT INTO cfg.wf_diagram_var (name) VALUES ('LIMIT');

INSERT INTO cfg.wf_lookup_var (name, type) VALUES ('CREDIT_LIMIT', 2);
INSERT INTO cfg.wf_lookup_var_value (name, modifier, value) VALUES
    ('CREDIT_LIMIT', 'NY', '1000'),
    ('CREDIT_LIMIT', 'CA', '2000');

INSERT INTO cfg.wf_global_var (name, type, content) VALUES ('SMALL_BALANCE', 'n', '50');

-- item_type: 1 event, 2 disposition, 3 logical, 4 track question, 5 pointer, 6 connector,
-- 7 track pointer, 8 track connector, 9 assignment, 10 comment, 11 subroutine enter,
-- 12 subroutine exit, 13 subroutine call
INSERT INTO cfg.wf_item (id, track_code, diagram_code, item_type, next_item_id, other_item_id) VALUES
    -- BILL: the credit limit of the state, adjusted; over it the account goes to collections,
    -- a small balance closes the track, any other waits
    (101, 1, 'BILLING', 1, 102, NULL),
    (102, 1, 'BILLING', 9, 103, NULL),
    (103, 1, 'BILLING', 13, 104, 901),
    (104, 1, 'BILLING', 3, 105, 110),
    (105, 1, 'BILLING', 5, NULL, 106),
    (106, 1, 'BILLING', 6, 107, NULL),
    (107, 1, 'BILLING', 10, 108, NULL),
    (108, 1, 'BILLING', 2, 109, NULL),
    (109, 1, 'BILLING', 7, NULL, 201),
    (110, 1, 'BILLING', 3, 111, 112),
    (111, 1, 'BILLING', 2, NULL, NULL),
    (112, 1, 'BILLING', 2, NULL, NULL),
    -- PAY: a balance left waits, none closes the track, a credit ends it in error
    (120, 1, 'BILLING', 1, 121, NULL),
    (121, 1, 'BILLING', 3, 122, 123),
    (122, 1, 'BILLING', 2, NULL, NULL),
    (123, 1, 'BILLING', 2, NULL, NULL),
    -- opened from track 1: logs COLL; an account under review ends in error
    (201, 2, 'COLLECTIONS', 8, 202, NULL),
    (202, 2, 'COLLECTIONS', 1, 203, NULL),
    (203, 2, 'COLLECTIONS', 4, 204, 205),
    (204, 2, 'COLLECTIONS', 2, NULL, NULL),
    (205, 2, 'COLLECTIONS', 2, NULL, NULL),
    -- REVIEW, logged by the track expression
    (301, 3, 'REVIEW', 1, 302, NULL),
    (302, 3, 'REVIEW', 2, NULL, NULL),
    -- ADJUST: the limit doubles in New York
    (901, 0, 'ADJUST', 11, 902, NULL),
    (902, 0, 'ADJUST', 3, 903, 904),
    (903, 0, 'ADJUST', 9, 904, NULL),
    (904, 0, 'ADJUST', 12, NULL, NULL);

INSERT INTO cfg.wf_item_event (id, event_code, qualifier_formula) VALUES
    (101, 'BILL', 'STATE'),
    (120, 'PAY', NULL),
    (202, 'COLL', 'STATE'),
    (301, 'REVIEW', NULL);

INSERT INTO cfg.wf_item_assignment (id, variable_name, expression) VALUES
    (102, 'LIMIT', 'Lookup(CREDIT_LIMIT, STATE, 500)'),
    (903, 'LIMIT', 'LIMIT * 2');

INSERT INTO cfg.wf_item_logical (id, expression) VALUES
    (104, 'BALANCE > LIMIT'),
    (110, 'BALANCE < SMALL_BALANCE'),
    (121, 'BALANCE > 0'),
    (902, 'STATE = ''NY''');

INSERT INTO cfg.wf_item_label (id, name) VALUES
    (103, 'ADJUST'),
    (105, 'OVER LIMIT'),
    (106, 'OVER LIMIT');

INSERT INTO cfg.wf_item_comment (id, text) VALUES (107, 'Balance over the credit limit');

INSERT INTO cfg.wf_item_disposition (id, disp_type, disp_code, group_formula, qualifier_formula, order_formula) VALUES
    (108, 1, 'FOLLOWUP', 'STATE', 'LIMIT', 'BALANCE'),
    (111, 0, '0', NULL, NULL, NULL),
    (112, 2, 'WAIT', 'STATE', NULL, NULL),
    (122, 2, 'PARTPAID', 'STATE', NULL, NULL),
    (123, 0, '1', NULL, 'BALANCE = 0', 'CREDIT'),
    (204, 0, '2', NULL, NULL, 'ONREVIEW'),
    (205, 1, 'COLLECT', 'STATE', NULL, 'BALANCE'),
    (302, 3, 'AUDIT', NULL, NULL, 'BALANCE');

INSERT INTO cfg.wf_item_track_pointer (id, behavior) VALUES (109, 2);
INSERT INTO cfg.wf_item_track_connector (id, weight) VALUES (201, 1);
INSERT INTO cfg.wf_item_track_question (id, question_track, question_type) VALUES (203, 3, 1);

-- Accounts and their events
INSERT INTO cfg.wf_var_table_meta (wf_client_var_name) VALUES ('balance'), ('state');

INSERT INTO wf.client_var_value (xreference_id, balance, state) VALUES
    (1, 3000, 'NY'),
    (2, 1200, 'CA'),
    (3, 30, 'TX'),
    (4, 8000, 'CA'),
    (5, 0, 'NY'),
    (6, 6000, 'TX');

INSERT INTO wf.xref_event (xreference_id, event_code, event_date, source, user_code) VALUES
    (1, 'BILL', '2024-03-01 09:00:00+00', 'SAS', '#billing'),
    (2, 'BILL', '2024-03-01 09:00:00+00', 'SAS', '#billing'),
    (3, 'BILL', '2024-03-01 09:00:00+00', 'SAS', '#billing'),
    (4, 'BILL', '2024-03-01 09:00:00+00', 'SAS', '#billing'),
    (5, 'BILL', '2024-03-01 09:00:00+00', 'SAS', '#billing'),
    (5, 'PAY', '2024-03-15 14:30:00+00', 'E6U', 'alice');

-- ---------------------------------------------------------------- KPI engine

-- The KPIs check the tracks that the dispositioner leaves on the accounts above (run it first, e.g.
-- with -A): follow-ups, collections and waits of the billing team (#billing) since March 2024, the
-- closed track of alice's payment, and the reviews of big balances that the run itself (#nemo) opens.
INSERT INTO cfg.user_work_group (user_code, work_group_code) VALUES
    ('#billing', 'BILLING'), ('alice', 'PAYMENTS'), ('#nemo', 'REVIEW')
    ON CONFLICT DO NOTHING;

-- One KPI per aggregation level. Conditions are tried in order and the first one met gives the
-- alert level (type = problem, caution or excellent). Ages are in days: the billing tracks are
-- more than a year old, the reviews are new.
INSERT INTO cfg.wf_kpi (name, description, agg_level, declaration) VALUES
    ('OPEN_WORK', 'Open work by track, type and code', 'C',
     '<wf_kpi>
  <filters operator="AND">
    <filter type_operator="IN" type_value="1,2,3"/>
    <filter code_operator="N%_%" code_value="PAID"/>
  </filters>
  <conditions>
    <condition type="problem" operator="AND">
      <check name="Oldest" operator="GT" value="365"/>
      <check name="TotalBalance" operator="GT" value="5000"/>
    </condition>
    <condition type="caution" operator="AND">
      <check name="Average" operator="GT" value="365"/>
      <check name="AverageBalance" operator="GE" value="1000"/>
    </condition>
    <condition type="excellent" operator="AND">
      <check name="Count" operator="GE" value="1"/>
      <check name="Oldest" operator="LT" value="30"/>
    </condition>
  </conditions>
</wf_kpi>'),
    ('PAYMENTS_BY_STATE', 'Collections and waits for payment of the billing team by state', 'G',
     '<wf_kpi>
  <filters operator="or">
    <filter track="2" type_operator="EQ" type_value="1"/>
    <filter code_operator="IN" code_value="WAIT,PARTPAID"/>
  </filters>
  <conditions>
    <condition type="problem" operator="OR">
      <check name="TotalBalance" operator="GT" value="5000"/>
    </condition>
    <condition type="caution" operator="OR">
      <check name="AverageBalance" operator="GE" value="2000"/>
      <check name="Oldest" operator="GT" value="365"/>
    </condition>
    <condition type="excellent" operator="AND">
      <check name="Count" operator="LE" value="5"/>
      <check name="Oldest" operator="LT" value="30"/>
    </condition>
  </conditions>
</wf_kpi>'),
    ('QUALIFIER_AGING', 'Aging of the billing and payments teams by state and credit limit', 'Q',
     '<wf_kpi>
  <filters operator="AND">
    <filter type_operator="GE" type_value="1" code_operator="NIN" code_value="ONREVIEW,CREDIT"/>
    <filter code_operator="N_%" code_value="PART"/>
  </filters>
  <conditions>
    <condition type="problem" operator="AND">
      <check name="Oldest" operator="GT" value="365"/>
      <check name="TotalBalance" operator="GT" value="5000"/>
    </condition>
    <condition type="caution" operator="OR">
      <check name="AverageBalance" operator="GE" value="2000"/>
      <check name="Count" operator="GT" value="1"/>
    </condition>
    <condition type="excellent" operator="OR">
      <check name="AverageBalance" operator="LT" value="2000"/>
    </condition>
  </conditions>
</wf_kpi>');

INSERT INTO cfg.wf_kpi_work_group (kpi_id, work_group_code)
    SELECT id, 'BILLING' FROM cfg.wf_kpi WHERE name = 'PAYMENTS_BY_STATE'
    UNION ALL SELECT id, 'BILLING' FROM cfg.wf_kpi WHERE name = 'QUALIFIER_AGING'
    UNION ALL SELECT id, 'PAYMENTS' FROM cfg.wf_kpi WHERE name = 'QUALIFIER_AGING';

-- ---------------------------------------------------------------- assignments and process launcher

-- Worklists: small balances to one user, large ones to the other.
INSERT INTO cfg.worklist_assignment_sql (username, sql) VALUES
    ('alice', 'balance < 1000'),
    ('bob', 'balance >= 1000');
