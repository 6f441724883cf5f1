-- Demo data: client DEMO, served by this same database.

INSERT INTO common.registry (key, value) VALUES
    ('client.default.properties', 'timezone=UTC');

INSERT INTO common.client_db (client_code, properties, enabled) VALUES
    ('DEMO', 'pg.jdbc.client.url=jdbc:postgresql://127.0.0.1:5432/' || current_database() || E'\ntimezone=UTC', true);

INSERT INTO cfg.wf_disposition_type (type, name) VALUES
    (0, 'Terminal'), (1, 'Action'), (2, 'Wait'), (3, 'Review'), (4, 'Hold'), (5, 'Closed'), (6, 'Other');

-- ---------------------------------------------------------------- dispositioner

-- ---------------------------------------------------------------- KPI engine

-- ---------------------------------------------------------------- assignments and process launcher

-- Worklists: small balances to one user, large ones to the other.
INSERT INTO cfg.worklist_assignment_sql (username, sql) VALUES
    ('alice', 'balance < 1000'),
    ('bob', 'balance >= 1000');
