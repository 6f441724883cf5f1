INSERT INTO wf.xref_track (xreference_id, track, event_code, event_date, event_qual, event_wait, disp_type, disp_code,
                           disp_group, disp_qual, disp_order, disp_message, force_event_selection, source_track_code, user_code)
VALUES
?
ON CONFLICT (xreference_id, track) DO UPDATE SET
    event_code = excluded.event_code,
    event_date = excluded.event_date,
    event_qual = excluded.event_qual,
    event_wait = excluded.event_wait,
    disp_type = excluded.disp_type,
    disp_code = excluded.disp_code,
    disp_group = excluded.disp_group,
    disp_qual = excluded.disp_qual,
    disp_order = excluded.disp_order,
    disp_message = excluded.disp_message,
    force_event_selection = excluded.force_event_selection,
    source_track_code = excluded.source_track_code,
    user_code = excluded.user_code;
