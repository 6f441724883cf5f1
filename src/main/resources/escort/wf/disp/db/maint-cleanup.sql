-- Sessions whose batches are all done
DELETE FROM wf.disp_session s WHERE NOT EXISTS (SELECT 1 FROM wf.disp_batch b WHERE b.session_id = s.id);

-- Tracks and events of accounts that are gone
DELETE FROM wf.xref_track t WHERE NOT EXISTS (SELECT 1 FROM wf.client_var_alias_view a WHERE a.xref_id = t.xreference_id);
DELETE FROM wf.xref_event e WHERE NOT EXISTS (SELECT 1 FROM wf.client_var_alias_view a WHERE a.xref_id = e.xreference_id);

-- Messages older than 30 days
DELETE FROM wf.disp_log WHERE logged < now() - interval '30 days';
