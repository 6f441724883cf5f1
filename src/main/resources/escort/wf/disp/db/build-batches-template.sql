-- Opens a session and splits the selected accounts into batches of at most the given size;
-- returns the session id, the number of batches and the number of accounts.
WITH selected AS (
    SELECT DISTINCT xref_id::integer AS xref_id
    FROM (
?
    ) s(xref_id)
    WHERE xref_id IS NOT NULL
), numbered AS (
    SELECT xref_id, (row_number() OVER (ORDER BY xref_id) - 1) / ? AS batch_no
    FROM selected
), new_session AS (
    INSERT INTO wf.disp_session DEFAULT VALUES RETURNING id
), batch_ids AS (
    SELECT batch_no, nextval('wf.disp_batch_id_seq')::integer AS batch_id
    FROM (SELECT DISTINCT batch_no FROM numbered ORDER BY batch_no) n
), new_batches AS (
    INSERT INTO wf.disp_batch (id, session_id)
    SELECT b.batch_id, s.id FROM batch_ids b, new_session s
    RETURNING id
), queued AS (
    INSERT INTO wf.disp_queue (xref_id, batch_id)
    SELECT n.xref_id, b.batch_id FROM numbered n JOIN batch_ids b USING (batch_no)
    RETURNING xref_id
)
SELECT (SELECT id FROM new_session) AS session_id,
       (SELECT count(*) FROM new_batches) AS batch_count,
       (SELECT count(*) FROM queued) AS account_count;
