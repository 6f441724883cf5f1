-- Locks the lowest batch of the session (of any session when the session id is null) that no other
-- run holds, and loads it: a header row (batch id, size, batches left including this one), then
-- the accounts with the listed variables, their tracks and their events. The batch leaves the
-- queue when this transaction commits.
WITH arg AS (
    SELECT ?::integer AS session_id
), batch AS (
    SELECT b.id
    FROM wf.disp_batch b, arg
    WHERE b.session_id = coalesce(arg.session_id, b.session_id)
    ORDER BY b.id
    LIMIT 1
    FOR UPDATE OF b SKIP LOCKED
)
SELECT coalesce((SELECT id FROM batch), 0) AS batch_id,
       (SELECT count(*) FROM wf.disp_queue q WHERE q.batch_id = (SELECT id FROM batch)) AS batch_size,
       (SELECT count(*) FROM wf.disp_batch b, arg WHERE b.session_id = coalesce(arg.session_id, b.session_id)) AS remained,
       set_config('escort.disp_batch_id', coalesce((SELECT id FROM batch), 0)::text, true) AS locked;

SELECT a.xref_id, v.*
FROM wf.client_var_alias_view a
CROSS JOIN LATERAL (SELECT ?) v
WHERE a.xref_id IN (SELECT xref_id FROM wf.disp_queue WHERE batch_id = current_setting('escort.disp_batch_id')::integer)
ORDER BY a.xref_id;

SELECT id, xreference_id, track, event_code, event_date, event_qual, event_wait, disp_type, disp_code,
       disp_group, disp_qual, disp_message, disp_order, user_code
FROM wf.xref_track
WHERE xreference_id IN (SELECT xref_id FROM wf.disp_queue WHERE batch_id = current_setting('escort.disp_batch_id')::integer)
ORDER BY xreference_id, track;

SELECT id, xreference_id, event_code, event_date, event_qual, event_wait, launching_track_code, user_code, source
FROM wf.xref_event
WHERE xreference_id IN (SELECT xref_id FROM wf.disp_queue WHERE batch_id = current_setting('escort.disp_batch_id')::integer)
ORDER BY xreference_id, event_date, id;

-- The accounts' earlier messages give way to those of this run.
DELETE FROM wf.disp_log
WHERE xref_id IN (SELECT xref_id FROM wf.disp_queue WHERE batch_id = current_setting('escort.disp_batch_id')::integer);

DELETE FROM wf.disp_batch WHERE id = current_setting('escort.disp_batch_id')::integer;
