INSERT INTO wf.xref_event (xreference_id, event_code, event_date, event_qual, event_wait, exported, source, user_code,
                           launching_track_code, source_track_code, source_event_code)
VALUES
?;
